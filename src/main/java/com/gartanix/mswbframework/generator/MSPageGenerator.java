/*
 * Creates a new MSPage and names it "p_", then three random letters from A to Y, then the current
 * milliseconds modulo 1000, as in p_KQD_42. The counter is never read or raised by createPage.
 */
package com.gartanix.mswbframework.generator;

import com.gartanix.mswbframework.page.MSPage;

import java.util.Random;

public class MSPageGenerator {
    private long generatedPageCount = 0;
    private Random random = new Random();

    public MSPage createPage()
    {
        MSPage msPage = new MSPage();

        String mapId = generateGraphicId();

        msPage.setId(
                "p_"
                        + mapId + "_" +
                        (System.currentTimeMillis() % 1000));

        return msPage;
    }

    protected String generateGraphicId()
    {
        // nextInt(25) gives 0 to 24, so each letter ranges from A to Y.
        char a = (char) (65 + random.nextInt(25));
        char b = (char) (65 + random.nextInt(25));
        char c = (char) (65 + random.nextInt(25));
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(a);
        localStringBuilder.append(b);
        localStringBuilder.append(c);
        return localStringBuilder.toString();
    }
}
