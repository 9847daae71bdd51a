package dev.tellelio.client

/** The key a client is registered and its snapshot stored under. */
typealias Key = String
