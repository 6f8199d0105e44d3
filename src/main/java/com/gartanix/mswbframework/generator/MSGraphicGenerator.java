/*
 * Keeps a table from integer type codes to graphic classes and builds graphics through their
 * no-argument constructors by reflection. Each creation raises a counter and stamps the graphic
 * with an id made of "g_", that counter, three random capital letters and the current milliseconds
 * modulo 1000. Reflection failures are logged through MSWBLogger and produce null.
 */
package com.gartanix.mswbframework.generator;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MSGraphicGenerator {
    private static final String TAG = "MSGraphicGenerator";
    /**
     * Maps type code to graphic class. A repeated code overwrites the earlier class.
     */
    private Map<Integer,Class<?>> constructorMap = new HashMap<>();
    private long graphicGenerateCount = 0;
    private Random random = new Random();

    public void addCreator(int paramInt, Class<?> paramClass)
    {
        this.constructorMap.put(Integer.valueOf(paramInt), paramClass);
    }


    public MSGraphic createGraphic(int paramInt)
    {
        // Raised before reflection, so failed creations still consume counter values.
        this.graphicGenerateCount++;
        String mapId = generateGraphicId();

        MSGraphic localMSGraphic = null;
        // An unregistered code yields null, and the constructor lookup on it throws a
        // NullPointerException that is not caught here.
        Class localClass = (Class)this.constructorMap.get(paramInt);
        try
        {

            localMSGraphic = (MSGraphic) localClass.getDeclaredConstructor().newInstance();

            // The letters and the millisecond remainder are joined with no separator, and the
            // remainder is not padded. Example: counter 3, letters QRS and remainder 7 give
            // g_3_QRS7, while remainder 456 gives g_3_QRS456.
            localMSGraphic.setId("g_" + this.graphicGenerateCount
                    + "_" + mapId + (System.currentTimeMillis() % 1000));

            return localMSGraphic;
        }
        catch (IllegalAccessException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "graphic_create_reflect_fail","illegal access while creating graphic",e,null);
        }
        catch (InstantiationException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "graphic_create_reflect_fail","instantiation failed while creating graphic",e,null);
        }
        catch (InvocationTargetException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "graphic_create_reflect_fail","invocation target failed while creating graphic",e,null);
        }
        catch (NoSuchMethodException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "graphic_create_reflect_fail","missing constructor while creating graphic",e,null);
        }
        return null;
    }

    protected String generateGraphicId()
    {
        // Each letter is 65 plus a value from 0 to 24, so it falls between A and Y.
        char a = (char)(65 + random.nextInt(25));
        char b = (char)(65 + random.nextInt(25));
        char c = (char)(65 + random.nextInt(25));
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(a);
        localStringBuilder.append(b);
        localStringBuilder.append(c);
        return localStringBuilder.toString();
    }
}
