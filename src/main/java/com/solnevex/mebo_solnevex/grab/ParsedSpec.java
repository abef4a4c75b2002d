/*
 * Parses a block spec of the form name, (arguments), (width, height) into a name, a list of
 * argument strings and two integer sizes. The constructor does all the parsing and the getters
 * only read its results.
 */
package com.solnevex.mebo_solnevex.grab;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedSpec {

    String name = "";
    List<String> arguments = new ArrayList<>();
    int width = 1, height = 1;

    public ParsedSpec(String spec) {
        // find is used, so the spec may sit anywhere inside the string. The .* in group 2 is
        // greedy, so it runs to the last "), (" that still has a size pair after it.
        Pattern fullSpecMatch = Pattern.compile("(\\w*),\\s\\((.*)\\),\\s\\((-?\\d+,\\s*-?\\d+)\\)");
        Pattern arguementMatch = Pattern.compile("(\\-?\\d+\\.\\d+|\\-?\\d+|\\w+\\s?\\w*|(\\#.+\\#),|\\#.+\\#|\\\".+\\\"|\\@\\w+\\@)+", Pattern.MULTILINE);
        Matcher fullSpecification, argumentMatcher;

        //Try to get a full matcher string
        fullSpecification = fullSpecMatch.matcher(spec);

        if ( fullSpecification.find() ) {
            name = fullSpecification.group(1);
        } else {
            throw new IllegalArgumentException(spec + " is not compilable");
        }

        argumentMatcher = arguementMatch.matcher(fullSpecification.group(2));

        while (argumentMatcher.find()) {
            // groupCount is 2. Group 2 is a #...# token followed by a comma and is added without
            // that comma. Otherwise group 1, the last repetition of the outer group, is added, so
            // "3, foo" gives [3, foo].
            if (argumentMatcher.group(argumentMatcher.groupCount()) != null) {
                arguments.add(argumentMatcher.group(argumentMatcher.groupCount()));
            }else {
                arguments.add(argumentMatcher.group(argumentMatcher.groupCount() - 1));
            }
        }

        // For (2, 3) the size text becomes 2,3, which gives width 2 and height 3. Negative values
        // are kept.
        String sizeMatch = fullSpecification.group(3).replaceAll("\\s", "");
        String sizeHeightWidth[] = sizeMatch.split(",");
        width = Integer.parseInt(sizeHeightWidth[0]);
        height = Integer.parseInt(sizeHeightWidth[1]);
    }

    public String getName() {
        return name;
    }


    public String getArgument(int i) {
        return arguments.get(i);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        String result = name + " ";

        for (String i : arguments) {
            result += i + " ";
        }
        return result;
    }
}
