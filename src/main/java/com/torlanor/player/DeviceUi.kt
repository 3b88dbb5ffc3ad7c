package com.torlanor.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Détecte le facteur de forme Android sans dépendre d'un seul indice matériel. */
object DeviceUi {
    /** Largeur en dp, calculée depuis les métriques si la configuration ne la donne pas. */
    fun widthDp(context: Context): Int {
        val reported = context.resources.configuration.screenWidthDp
        if (reported > 0) return reported
        val metrics = context.resources.displayMetrics
        return (metrics.widthPixels / metrics.density).toInt()
    }

    /** Les boîtiers TV remontent un mode UI dédié, une capacité Leanback ou aucun écran tactile. */
    fun television(context: Context): Boolean {
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val packageManager = context.packageManager
        return manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("android.hardware.type.television") ||
            (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) &&
                context.resources.configuration.smallestScreenWidthDp >= 600)
    }

    /** Téléphone, phablette ou fenêtre fractionnée étroite. */
    fun compact(context: Context): Boolean = !television(context) && widthDp(context) < 700

    /** Densité de la grille d'accueil selon le mode et la largeur. */
    fun homeColumns(widthDp: Int, tv: Boolean): Int =
        UiBreakpoints.homeColumns(widthDp, tv)

    /** Nombre de colonnes des dossiers selon le mode et la largeur. */
    fun folderColumns(widthDp: Int, tv: Boolean): Int =
        UiBreakpoints.folderColumns(widthDp, tv)

    /** Force l'orientation paysage sur TV. */
    fun preferTelevisionLandscape(activity: Activity) {
        if (television(activity)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }
}
