/*
 * Loads XML drawables and layouts packaged under the app's assets at runtime, instead of from
 * compiled resources. getInstance lazily creates one shared loader and stores the application
 * context in a static field that both loaders read. Each loader opens an XML resource parser for
 * the given path, builds the object from it, and returns null when reading fails.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class AssetLoader {

    public static AssetLoader instance;

    public static Context appContext;

    /**
     * Double-checked creation under the class lock yields one instance. The context is replaced on
     * every call, even after the instance exists, so this must run before either loader; otherwise
     * they dereference a null appContext.
     */
    public static AssetLoader getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (AssetLoader.class) {
                if (instance == null) {
                    instance = new AssetLoader();
                }
            }
        }
        return instance;
    }

    public Drawable loadDrawable(String filename) {
        AssetManager assetManager = appContext.getResources().getAssets();
        try {
            // Paths are resolved under the "assets/mitanor/" prefix; filename must be relative to
            // it.
            XmlResourceParser parser = assetManager.openXmlResourceParser("assets/mitanor/" + filename);
            Drawable drawable = Drawable.createFromXml(appContext.getResources(), parser);
            parser.close();
            return drawable;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inflates with a null root, so the view comes back unattached and without parent layout
     * parameters; only IOException is caught here.
     */
    public View inflateView(String filename) {
        AssetManager assetManager = appContext.getResources().getAssets();
        try {
            XmlResourceParser parser = assetManager.openXmlResourceParser("assets/mitanor/" + filename);
            LayoutInflater inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 从 Xml 布局生成 View
            View view = inflater.inflate(parser, null);
            parser.close();
            return view;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
