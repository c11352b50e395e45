package net.midemex.ui.base

/**
 * Marker for the screens a presenter talks back to; each screen's own view interface extends it
 * with the callbacks its presenter makes.
 */
interface MvpView
