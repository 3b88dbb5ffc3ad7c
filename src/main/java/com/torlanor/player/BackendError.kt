package com.torlanor.player

/** Erreur d'un serveur ou d'une règle, avec son statut HTTP et un message à afficher. */
class BackendError(val status: Int, override val message: String) : Exception(message)
