/*
 * Signals that no session is stored; as an IOException, transport-failure handlers catch it too.
 */
package com.belleren.roam.core

import java.io.IOException

internal class NoSessionException : IOException("No session")
