/*
 * For each member it runs, onExecuteCommand finds the group's type argument by reflection and
 * keeps that member's result as the group's. A later member of the same type replaces an earlier
 * one's result. Members of other types only run, and their server status is ignored.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A batch of commands for one account whose result is that of its member of type T, the type
 * argument a subclass gives (so callers write {@code new CommandGroup<X>(…){}}). The other
 * members run for their effects. It is a CompositeCommand, as callers that get it back take it
 * for one (FolderLoginDialog).
 */
public abstract class CommandGroup<T> extends CompositeCommand {

    public CommandGroup(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    /**
     * Members are added in array order, which is also their run order.
     */
    public CommandGroup(Context context, MailboxContext mailboxContext, MailCommand[] commands) {
        this(context, mailboxContext);
        for (MailCommand command : commands) {
            addCommand(command);
        }
    }

    @Override
    protected <R> R onExecuteCommand(MailCommand<?, R> command) {
        R result = super.onExecuteCommand(command);
        Class<?> type = getGroupType();
        if (type != null && type.isInstance(command)) {
            setResult(result);
        }
        return result;
    }

    /**
     * Other server members do not give the group's result.
     */
    @Override
    protected void onSetStatusFromExecutedCommand(CommandResult<?> result) {
    }

    /**
     * The type argument given to CommandGroup up the class's superclasses; null when it is not a
     * class.
     */
    private Class<?> getGroupType() {
        Class<?> cls = getClass();
        while (cls != null) {
            Type type = cls.getGenericSuperclass();
            // Example: for CleanFolderCommand the generic superclass is
            // CommandGroup<RemoveFolderMails>, so RemoveFolderMails is returned. An anonymous
            // subclass of CommandGroup<X> gives X at the first step.
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == CommandGroup.class) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A type variable, or a parameterized argument such as List<X>, is not a Class, so
                // no member sets the result.
                return argument instanceof Class ? (Class<?>) argument : null;
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
