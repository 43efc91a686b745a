package it.infofactory.core;

/**
 * Result of a command execution, telling how to go on with the command.
 *
 */

public enum CommandExecutionStatus {
    /**
     * The commands was successfully executed.
     */
    SUCCESS,

    /**
     * The command was executed, but with errors.
     */
    FAILED,

    /**
     * The command has to go on, e.g. it is executed again.
     */
    CONTINUE,
}
