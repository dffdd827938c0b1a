package com.brilavan.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example start: mvn -q test -Dtest=ExampleHost -Dcalls=FILE. Plays FILE's lines in
 * MainActivity and prints every result the web page receives and every notification shown or
 * removed, one JSON object a line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Give the calls file: -Dcalls=FILE");
        }
        ExampleSession session = new ExampleSession(System.out::println);
        // Lines run in file order, and each settles before the next is read; a blank line or one
        // starting with "#" does nothing.
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            session.run(line);
        }
    }
}
