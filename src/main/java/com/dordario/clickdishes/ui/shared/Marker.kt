package com.dordario.clickdishes.ui.shared

// Marker interface; declares no members.
interface Marker
