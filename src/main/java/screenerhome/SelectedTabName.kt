package screenerhome

/**
 * The name of a screener that was just saved, to be announced on the home screen.
 */
class SelectedTabName(val name: String)
