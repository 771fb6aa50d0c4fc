/*
 * Loads guide data, either as a raw stream from a POST to a fixed web address or by parsing the
 * guide.json asset bundled with the app. Parsing turns each entry of the top-level "guides" array
 * into a Guide that holds a name and a list of FAQ question and answer pairs, kept in file order.
 */
package com.obravik.utils.json;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.obravik.model.FAQ;
import com.obravik.model.Guide;
import com.obravik.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static InputStream getInputStreamFromWeb() {
        InputStream is = null;
        HttpClient httpClient = null;
        try {
            // The POST sends an empty form body; if any step throws, the message is logged and
            // null is returned instead of a stream.
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("http://www.guides.example/guide.json");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // read in full, as the connection is shut down before the caller reads the stream
            is = new BufferedHttpEntity(entity).getContent();
        } catch (Exception ex) {
            Log.e("JSONUtils", ex.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return is;
    }

    /**
     * Returns null when the asset can't be opened or read, and an empty list when the text isn't a
     * JSON object with a "guides" array. Otherwise it returns the guides parsed before any error,
     * so callers must handle both null and partial lists.
     */
    public static ArrayList<Guide> getGuides(Context ctx) {
        InputStream is = null;
        String result = "";
        JSONObject jsonObject = null;
        ArrayList<Guide> guidesList = null;

        try {
            AssetManager am = ctx.getAssets();
            is = am.open("guide.json");
            result = Tools.convertStreamToString(is);
            if (result != null) {
                guidesList = new ArrayList<Guide>();
                jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("guides");
                for (int i = 0; i < jsonArray.length(); i++) // Guides
                {
                    JSONObject objGuide = jsonArray.getJSONObject(i);
                    Guide g = new Guide();
                    g.name = objGuide.getString("name");
                    // getJSONArray and getString throw JSONException on a missing key, and that
                    // stops parsing of every remaining guide, not just this one.
                    JSONArray jsonArrayFaqs = objGuide.getJSONArray("FAQs");
                    g.faqs = new ArrayList<FAQ>();
                    for (int j = 0; j < jsonArrayFaqs.length(); j++) // FAQs
                    {
                        FAQ f = new FAQ();
                        // Each FAQ object needs both "question" and "answer" string values, or the
                        // same exception ends parsing.
                        f.question = jsonArrayFaqs.getJSONObject(j).getString("question");
                        f.answer = jsonArrayFaqs.getJSONObject(j).getString("answer");
                        g.faqs.add(f);
                    }
                    guidesList.add(g);
                }
            }

        } catch (Exception ex) {
            Log.e("JSONUtils", ex.getMessage());
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ex) {
            }
        }
        return guidesList;
    }

}
