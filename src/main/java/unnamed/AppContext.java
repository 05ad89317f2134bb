/*
 * Stores the Application in a static field when it is created; the field is null until onCreate
 * runs.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

/** The application class: keeps the application Context for code that has none of its own. */
public class AppContext extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
