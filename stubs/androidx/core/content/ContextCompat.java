// Stand-in for androidx.core (not served by the registries here): only the members this project calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }
}
