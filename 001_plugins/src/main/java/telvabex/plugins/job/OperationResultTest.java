/*
 * Checks getErrorsAsString at a wrap length of 120 on a two-line error whose second line is
 * indented by five spaces. When that line fits, the text comes back unchanged. When it is too
 * long, it breaks at a word boundary and the indent stays only on the first part.
 */
package telvabex.plugins.job;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class OperationResultTest {

    @Test
    public void testGetErrorsAsStringNoWrap() {
        String errorMsg = "test snap 1.png is offline - mapped physical media not found:\n" +
                "     /Users/alice/Work/CatDV/catdvplugins/3.0 updated/test/data/test snap 1.png";
        // Zero successes and one error, so this result is unsuccessful and counts one matching
        // clip.
        OperationResult opResult = new OperationResult(0, new JobError[] {new JobError(errorMsg)});

        String errorsAsString = opResult.getErrorsAsString(120);
        Assertions.assertEquals(errorMsg, errorsAsString);
    }

    @Test
    public void testGetErrorsAsString() {
        String errorMsg = "test snap 1.png is offline - mapped physical media not found:\n" +
                "     /Users/alice/Work/CatDV/catdvplugins/3.0 updated/test/data//some really long directory name here that forces a wrap here/test snap 1.png";
        OperationResult opResult = new OperationResult(0, new JobError[] {new JobError(errorMsg)});

        String errorsAsString = opResult.getErrorsAsString(120);

        // The break falls after "forces a wrap", the last words that fit, and the remainder starts
        // at the left margin with no indent.
        errorMsg = "test snap 1.png is offline - mapped physical media not found:\n" +
                "     /Users/alice/Work/CatDV/catdvplugins/3.0 updated/test/data//some really long directory name here " +
                "that forces a wrap\nhere/test snap 1.png";
        Assertions.assertEquals(errorMsg, errorsAsString);
    }
}
