/*
 * Names the kind of panel each AppPanel subclass reports through getType.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

public enum ViewType {

    NONE, NORMALAPPS, RECENTAPPS, TOGGLES, SHORTCUTS

}
