package com.torlanor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * The README's start, kept out of the test run: the stand-in servers, then the launcher in
 * Robolectric (Android's host on this machine), printing its first screen and drawing it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class Start {
    @Test fun start() = StubServers().install().use {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        Screens.waitFor { Screens.views(screen).filterIsInstance<LoginScreen>().single().connect.isEnabled }
        println(Screens.texts(screen).filter { it.isNotBlank() }.joinToString("\n", "--- Torlanor Player ---\n"))
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : target/start.png")
    }
}
