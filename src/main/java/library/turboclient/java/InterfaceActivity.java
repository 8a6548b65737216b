package library.turboclient.java;

import android.os.Bundle;

/**
 * The three steps of an activity's onCreate: theme, plain Java set-up, views.
 */
public interface InterfaceActivity {

    /**
     * Must run before views are inflated, or the theme won't apply to them.
     */
    void setupTheme();

    void setupJavaCode();

    void setupViews(Bundle savedInstanceState);
}
