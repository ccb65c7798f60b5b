/*
 * Acts as a game's activity for the tests: it sets a game id in GameConfig, builds a
 * PluginManagerView with itself as both context and activity, and forwards create, resume, pause
 * and destroy to it.
 */
package com.ixtatec.josdk.plugin.example;

import android.app.Activity;
import android.os.Bundle;

import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import unnamed.GameConfig;

/** Stands for a game: hosts the panel and forwards its lifecycle, as a game's activity does. */
public class ExampleGameActivity extends Activity {
    public PluginManagerView panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameConfig.getInstance().setGameId("example-game");
        panel = new PluginManagerView(this, this);
        panel.onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        panel.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // The panel hears of pause and destroy before super runs, and of create and resume after
        // it.
        panel.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        panel.onActivityDestroyed(this);
        super.onDestroy();
    }
}
