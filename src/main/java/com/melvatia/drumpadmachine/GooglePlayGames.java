/*
 * Declares nothing of its own; it only inherits GooglePlayGamesBase.
 */
package com.melvatia.drumpadmachine;

public class GooglePlayGames extends GooglePlayGamesBase {

}
