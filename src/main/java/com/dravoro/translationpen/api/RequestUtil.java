/*
 * Runs translation requests and turns each outcome into a ResponsesInfo handed to a
 * ResponsesCallback. JsonToResponsesInfo parses a JSON reply on the caller's thread.
 * googleTranslation and googleTranslationV3 each start a new Thread and invoke the callback from
 * that thread. Errors are caught rather than thrown: failure paths build a result with code -1, ok
 * false and null data, while success uses code 200 and ok true. Only googleTranslation needs the
 * constructor's Context, to read the API key and host from string resources.
 */
package com.dravoro.translationpen.api;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.dravoro.translationpen.R;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.cloud.translate.v3.LocationName;
import com.google.cloud.translate.v3.TranslateTextRequest;
import com.google.cloud.translate.v3.TranslateTextResponse;
import com.google.cloud.translate.v3.TranslationServiceClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUtil {

    /**
     * Read only by googleTranslation, on its worker thread, for the key and host resources.
     */
    private Context mContext;

    public RequestUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Expects {"data":{"translations":[{"translatedText":...},...]}} and joins the texts with
     * newlines, so entries "Hola" and "Adiós" give "Hola\nAdiós". Any parse error, including a
     * missing "data" object, yields code -1 with the raw json as the message.
     */
    public static ResponsesInfo JsonToResponsesInfo(String json) {

        ResponsesInfo responsesInfo = new ResponsesInfo();

        try {

            JSONObject jsonObject = new JSONObject(json);

          
            responsesInfo.setCode(200);
            responsesInfo.setMessage("Success");
            // optJSONObject returns null when "data" is absent, so the next line throws and the
            // catch builds the failure result.
            JSONObject json_data = jsonObject.optJSONObject("data");
            JSONArray ja_translations = json_data.getJSONArray("translations");

            String temp = "";
            for (int i = 0; i < ja_translations.length(); i++) {
                JSONObject jobj = ja_translations.getJSONObject(i);
                // A separator goes only between entries; if the first translatedText is empty,
                // temp stays empty and the second entry gets no leading newline.
                if (temp.length() > 0) {
                    temp += "\n";
                }
                temp += jobj.optString("translatedText", null);
            }
            responsesInfo.setData(temp);
            responsesInfo.setOk(true);
        } catch (Exception e) {
            Log.e("JsonToResponsesInfo", e.toString());
            responsesInfo.setCode(-1);
            responsesInfo.setMessage(json);
            responsesInfo.setData(null);
            responsesInfo.setOk(false);
        }

        return responsesInfo;
    }

    /**
     * Uses the API-key basic client with the "nmt" model, building a new Translate service on each
     * call, and reports through the callback from a new thread.
     */
    public void googleTranslation(String text, String source, String target, ResponsesCallback responsesCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String apiKey = mContext.getResources().getString(R.string.cloud_translation_api_key);
                    String host = mContext.getResources().getString(R.string.cloud_translation_base_url);
                    Translate translate = TranslateOptions.newBuilder().setApiKey(apiKey).setHost(host).build().getService();
                    Translate.TranslateOption sourceLanguage = Translate.TranslateOption.sourceLanguage(source);
                    Translate.TranslateOption targetLanguage = Translate.TranslateOption.targetLanguage(target);
                    Translate.TranslateOption model = Translate.TranslateOption.model("nmt");


                    Log.i("googleTranslation", "Source Text:.............................." + source + "..............." + text);

                    Translation translation = translate.translate(text, sourceLanguage, targetLanguage, model);

                    Log.i("googleTranslation", "TranslatedText.............................." + target + "............" + translation.getTranslatedText());
                    // Html.fromHtml decodes HTML entities such as &#39; in the returned text and
                    // treats newlines as whitespace, so a trailing newline of the source is
                    // appended again below, e.g. "Hello\n" gives "Hola\n".
                    String data = String.valueOf(Html.fromHtml(translation.getTranslatedText()));
                    if(text.endsWith("\n"))
                    {
                        data +="\n";
                    }

                    ResponsesInfo responsesInfo = new ResponsesInfo();
                    responsesInfo.setCode(200);
                    responsesInfo.setMessage("SUCCESS");
                    responsesInfo.setData(data);
                    responsesInfo.setOk(true);
                    // The callback runs on this worker thread, so any view update it makes has to
                    // be posted to the main thread.
                    responsesCallback.onCallback(responsesInfo);
                } catch (Exception e) {
                    Log.e("JsonToResponsesInfo", e.toString());
                    ResponsesInfo responsesInfo = new ResponsesInfo();
                    responsesInfo.setCode(-1);
                    responsesInfo.setMessage(e.toString());
                    responsesInfo.setData(null);
                    responsesInfo.setOk(false);
                    responsesCallback.onCallback(responsesInfo);
                }
            }
        }).start();
    }


    /**
     * Sends one plain-text request to the v3 TranslationServiceClient at the "global" location of
     * the default project, from a new thread.
     */
    public void googleTranslationV3(String text, String source, String target, ResponsesCallback responsesCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The project of the credentials the client authenticates with
                    // (GOOGLE_CLOUD_PROJECT or the service account's) names the location.
                    String projectId = TranslateOptions.getDefaultProjectId();
                    // try-with-resources closes the client after the request, including when
                    // translateText throws.
                    try (TranslationServiceClient client = TranslationServiceClient.create()) {
                        LocationName parent = LocationName.of(projectId, "global");

                        // With text/plain the returned text is not HTML, so unlike
                        // googleTranslation no Html.fromHtml step follows.
                        TranslateTextRequest request =
                                TranslateTextRequest.newBuilder()
                                        .setParent(parent.toString())
                                        .setMimeType("text/plain")
                                        .setSourceLanguageCode(source)
                                        .setTargetLanguageCode(target)
                                        .addContents(text)
                                        .build();

                        TranslateTextResponse response = client.translateText(request);

                        // One callback per returned translation; the request carries one content,
                        // so normally one call, and an empty list means no callback at all.
                        for (com.google.cloud.translate.v3.Translation translation : response.getTranslationsList()) {

                            ResponsesInfo responsesInfo = new ResponsesInfo();
                            responsesInfo.setCode(200);
                            responsesInfo.setMessage("SUCCESS");
                            responsesInfo.setData(translation.getTranslatedText());
                            responsesInfo.setOk(true);
                            responsesCallback.onCallback(responsesInfo);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JsonToResponsesInfo", e.toString());
                    ResponsesInfo responsesInfo = new ResponsesInfo();
                    responsesInfo.setCode(-1);
                    responsesInfo.setMessage(e.toString());
                    responsesInfo.setData(null);
                    responsesInfo.setOk(false);
                    responsesCallback.onCallback(responsesInfo);
                }
            }

        }).start();
    }

}
