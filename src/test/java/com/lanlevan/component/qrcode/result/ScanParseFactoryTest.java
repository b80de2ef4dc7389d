/*
 * Checks ScanParseFactory, a singleton holding a list of added parsers. With no parsers it throws
 * ParseException, a parser that throws is passed over for the next one, and the first parser that
 * returns a result decides the ScanResult. Each test clears the static instance field by
 * reflection, so it gets a factory with no parsers left over from another test.
 */
package com.lanlevan.component.qrcode.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanParseFactoryTest {

    @Test
    public void addedParsersParseAndWithoutAnyParseThrows() throws ParseException {
        ReflectionHelpers.setStaticField(ScanParseFactory.class, "instance", null);
        ScanParseFactory factory = ScanParseFactory.getInstance();
        try {
            // With no parser added, parse must throw rather than return a result.
            factory.parse("anything");
            fail("no parser can read it");
        } catch (ParseException expected) {
        }

        factory.addParser(input -> {
            if (!input.startsWith("ORDER:")) throw new ParseException("not an order");
            // The prefix is six characters long, so ORDER:42 gives the text 42 in mode order.
            return new ScanResult(input.substring(6), "order");
        });

        ScanResult result = factory.parse("ORDER:42");
        assertEquals("42", result.getText());
        assertEquals("order", result.getMode());
        // Results with equal text are one key in hashed collections.
        assertEquals(1, new java.util.HashSet<>(java.util.List.of(result, factory.parse("ORDER:42"))).size());
    }

    @Test
    public void aTextOnlyTheSecondParserReadsIsParsedByIt() throws ParseException {
        ReflectionHelpers.setStaticField(ScanParseFactory.class, "instance", null);
        ScanParseFactory factory = ScanParseFactory.getInstance();
        // This parser rejects every input, so a result can only come from the next one.
        factory.addParser(input -> { throw new ParseException("not mine"); });
        factory.addParser(input -> new ScanResult(input, "second"));
        assertEquals("second", factory.parse("LOT-42").getMode());
    }
}
