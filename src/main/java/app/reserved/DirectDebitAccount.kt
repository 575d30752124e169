package app.reserved

/**
 * The toolbar's action icon was clicked. Each click stores a new instance; the screen clears it
 * once handled.
 */
class DirectDebitAccount
