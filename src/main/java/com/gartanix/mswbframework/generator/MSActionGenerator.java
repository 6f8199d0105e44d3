/*
 * Keeps a table from integer type codes to action classes and builds actions by reflection,
 * calling each class's constructor that takes an MSPage. Each creation raises a per-generator
 * counter. The new action gets an id made of the page id, that counter, three random capital
 * letters and the current milliseconds modulo 1000. Reflection failures are logged through
 * MSWBLogger and produce a null result instead of an exception.
 */
package com.gartanix.mswbframework.generator;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MSActionGenerator {
    private static final String TAG = "MSActionGenerator";
    /**
     * Maps type code to action class. Calling addCreator with a code that is already present
     * replaces the stored class.
     */
    private Map<Integer,Class<?>> constructorMap = new HashMap<>();
    private long generatedActionCount = 0;
    private Random random = new Random();
    public void addCreator(int paramInt, Class<?> paramClass)
    {
        this.constructorMap.put(Integer.valueOf(paramInt), paramClass);
    }

    public MSAction createAction(int paramInt, MSPage paramMSPage)
    {
        // Counted before reflection runs, so a failed creation still uses up a number and the next
        // id skips it.
        this.generatedActionCount ++;
        String mapId = generateActionMapId();

        MSAction localMSActionApp;
        // An unregistered code gives null here. The constructor lookup on it then throws a
        // NullPointerException, which none of the catch blocks below handles.
        Class localClass = (Class)this.constructorMap.get(paramInt);
        try
        {
            // Every registered class needs a declared constructor taking exactly one MSPage;
            // otherwise NoSuchMethodException is logged and null is returned.
            Class<?>[] arrayOfClass = { MSPage.class };
            localMSActionApp = (MSAction)localClass.getDeclaredConstructor(arrayOfClass).newInstance(paramMSPage);

            // Example: page id p_KQD_42, counter 5, letters XYZ and a clock reading ending in 456
            // give p_KQD_42_a_5_XYZ_456.
            localMSActionApp.setId(paramMSPage.getId() +
                    "_a_" + this.generatedActionCount
                    + "_" + mapId + "_"+ (System.currentTimeMillis() % 1000));

            return localMSActionApp;
        }
        catch (IllegalAccessException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "action_create_reflect_fail","illegal access while creating action",e,null);
        }
        catch (InstantiationException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "action_create_reflect_fail","instantiation failed while creating action",e,null);
        }
        catch (InvocationTargetException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "action_create_reflect_fail","invocation target failed while creating action",e,null);
        }
        catch (NoSuchMethodException e)
        {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "action_create_reflect_fail","missing constructor while creating action",e,null);
        }
        return null;
    }

    protected String generateActionMapId()
    {
        // nextInt(25) yields 0 to 24, so each letter falls in the range A to Y.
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
