/*
 * Wraps the CommandResult of a finished server login so that handlers can read it through
 * getCommandResult.
 */
package com.peldenia.keeperdesktop.gui.event;

import com.peldenia.keeperdesktop.classes.CommandResult;

public class ServerLoginCompleteEvent {
    private CommandResult commandResult;

    public ServerLoginCompleteEvent(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
