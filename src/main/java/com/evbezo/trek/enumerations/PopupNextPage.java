package com.evbezo.trek.enumerations;

/**
 * A 'popup' view is an overlay that shows some kind of ERROR or SUCCESS message to the user.
 *
 * Enum used to determine what page the popup button should leads the user to.
 *
 * */
public enum PopupNextPage {
    HOME,
    CURRENT_PAGE,
    SELECT_OPTION
}
