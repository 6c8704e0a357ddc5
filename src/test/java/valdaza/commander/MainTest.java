/*
 * Checks Main.stripLeadingAndTrailingQuotes, which takes off at most one quote at each end.
 */
package valdaza.commander;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest
{

   @Test
   void stripLeadingAndTrailingQuotes()
   {
      assertEquals("Madrid", Main.stripLeadingAndTrailingQuotes("\"Madrid\""));
      assertEquals("Madrid", Main.stripLeadingAndTrailingQuotes("Madrid\""));
      // Only the outer pair of quotes is removed.
      assertEquals("\"Madrid\"", Main.stripLeadingAndTrailingQuotes("\"\"Madrid\"\""));
      // A lone quote leaves an empty string.
      assertEquals("", Main.stripLeadingAndTrailingQuotes("\""));
   }
}
