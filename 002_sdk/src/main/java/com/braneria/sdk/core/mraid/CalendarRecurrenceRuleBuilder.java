package com.braneria.sdk.core.mraid;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public abstract class CalendarRecurrenceRuleBuilder
{
    protected final String name;
    protected final ParameterTable ruleParams;
    final HashSet<String> keys;

    /**
     * addAllKeys must run after keys is created; calling it earlier would throw
     * NullPointerException in subclasses.
     */
    public CalendarRecurrenceRuleBuilder(String standard)
    {
        this.name = standard;
        this.ruleParams = new ParameterTable();
        this.keys = new HashSet<String>();
        this.addAllKeys();
    }
    
    /**
     * This helper allows sub-classes to add their namespaces into HashSet Object {@link #keys}
     */
    protected abstract void addAllKeys();

    public String getName()
    {
        return this.name;
    }

    public String buildRule()
    {
        return this.ruleParams.join();
    }

    /**
     * Unknown keys are dropped without an error. Adding the same key again replaces the earlier
     * value. A null value makes Hashtable.put throw NullPointerException.
     */
    public void addRule(String key, String value)
    {
        if (!keys.contains(key))
            return;
        this.ruleParams.put(key, value);
    }

    /**
     * static inner class ParameterTable is a shell extended from Java Hashtable
     */
    static class ParameterTable extends Hashtable<String, String>
    {
        /**
         * Join this table into a simple String of key=value pairs separated by a ';'.
         * The leading ';' is removed; an empty table yields an empty String.
         * 
         * @return a List of parameter
         */
        public String join()
        {
            // Hashtable enumeration does not follow insertion order, so parts can come out in any
            // order, e.g. "INTERVAL=2;FREQ=WEEKLY".
            if (this.isEmpty())
                return "";
            final StringBuilder builder = new StringBuilder();
            final Enumeration<String> keys = keys();
            while (keys.hasMoreElements())
            {
                final String key = keys.nextElement();
                final String value = this.get(key);
                builder.append(';').append(key).append('=').append(value);
            }
            // Removes the ';' written before the first pair.
            builder.deleteCharAt(0);
            return builder.toString();
        }


    }

}
