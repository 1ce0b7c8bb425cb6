package com.elritec.logging.internal;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * Formats a Map of attributes into a comma separated string of key-value pairs. Brackets open and
 * close the string.  If any value is also a map, then recursively create the delimited string and
 * place inside brackets.
 */
public class LogStringFormatter
{
    public String format(Map<String, Object> attributes) {
        StringBuilder stringBuilder = new StringBuilder();
        convertAttributes(attributes.entrySet(), stringBuilder);
        String formattedString = stringBuilder.toString();
        // Removes every double quote, in keys and values alike. Example: {b="x", a={z=2, y=1}}
        // gives [a=[y=1,z=2],b=x]; an empty map gives [].
        formattedString = formattedString.replaceAll("\"", "");
        return formattedString;
    }


    /**
     * Place brackets around a comma delimited string.  Call a separate method to append
     * the attributes in comma delimited format to the builder.
     */
    private static void convertAttributes(Set<Map.Entry<String, Object>> keyValuePairs, StringBuilder stringBuilder)
    {
        stringBuilder.append('[');
        parseEntries(sortedSet(keyValuePairs), stringBuilder);
        stringBuilder.append(']');
    }

    /**
     * Loop through entries appending to the builder.  So long as there are more entries,
     * append a comma to the string.
     */
    private static void parseEntries(ImmutableSortedSet<Map.Entry<String, Object>> sortedEntries, StringBuilder stringBuilder)
    {
        // A comma goes between entries only, never after the last one.
        for (UnmodifiableIterator<Map.Entry<String, Object>> iterator = sortedEntries.iterator(); iterator.hasNext(); )
        {
            Map.Entry<String, Object> entry = iterator.next();
            parseEntry(entry, stringBuilder);
            if (iterator.hasNext())
                stringBuilder.append(',');
        }
    }

    /**
     * Append the key and value delimited with an equal sign.  If the value is a map, then
     * run convertAttributes recursively placing any nested attributes inside brackets.
     */
    private static void parseEntry(Map.Entry<String, Object> entry, StringBuilder stringBuilder)
    {
        String key = entry.getKey();
        stringBuilder.append(key);
        stringBuilder.append('=');
        // A nested map is written in brackets at its place in the string; any other value uses
        // String.valueOf, so null prints as "null".
        if (entry.getValue() instanceof Map)
        {
            // Nested map keys must be Strings; other key types fail in the comparator with
            // ClassCastException.
            Map valueMap = (Map<String, Object>)entry.getValue();
            convertAttributes(valueMap.entrySet(), stringBuilder);
        }
        else
        {
            stringBuilder.append(entry.getValue());
        }
    }

    /**
     * Sort the entries as they are parsed so the final collection will be in alphabetical order.
     */
    private static ImmutableSortedSet<Map.Entry<String, Object>> sortedSet(Set<Map.Entry<String, Object>> unsortedSetEntries)
    {
        Comparator<Map.Entry<String, Object>> comparator = new Comparator<Map.Entry<String, Object>>()
        {
            @Override
            public int compare(Map.Entry<String, Object> entry, Map.Entry<String, Object> entry1)
            {
                // Sorts by key only, in case-sensitive String order, so "B" comes before "a"; a
                // null key throws NullPointerException.
                return entry.getKey().compareTo(entry1.getKey());
            }
        };
        // ImmutableSortedSet keeps one entry per comparator-equal key, which a single map's unique
        // keys always satisfy.
        ImmutableSortedSet.Builder<Map.Entry<String, Object>> builder = new ImmutableSortedSet.Builder<>(comparator);
        builder.addAll(unsortedSetEntries);
        return builder.build();
    }
}
