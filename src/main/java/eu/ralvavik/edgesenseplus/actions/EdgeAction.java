package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;

public interface EdgeAction {
    // pressType is the press that triggered the action, e.g. singlepress, longpress or doublepress
    // shortcut action: arg = String shortcut intent
    // shell action: arg = String command to execute
    void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg);

    String getStatus(Context context);

    int getTitleRes();

    int getIconRes();
}
