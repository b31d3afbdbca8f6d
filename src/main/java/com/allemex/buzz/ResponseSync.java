/*
 * Background task that reads the last object of the credentialData.json asset array and posts its
 * username and password, with fixed client and center IDs, as JSON to the URL given as the first
 * execute argument. It returns the response body as text. Every exception is caught, and the
 * result is then null. onPostExecute hands the result to the ResponseHandler given to the
 * constructor.
 */
package com.allemex.buzz;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Registers with the beacon service using the default credentials bundled in the assets. */ 

public class ResponseSync extends AsyncTask<String, Void, String> {
	private ResponseHandler handler;
	public Context currentContext ;

	public ResponseSync(ResponseHandler responseHandler, Context context) {
		this.handler = responseHandler;
		this.currentContext = context;
	}

	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		JSONObject jobj = new JSONObject();

		try {

			AssetManager assetManager = currentContext.getAssets();
			InputStream inputStream = assetManager
					.open("credentialData.json");

			// The buffer is sized from available() and filled by a single read call.
			int sizeOfJSONFile = inputStream.available();

			// array that will store all the data
			byte[] bytes = new byte[sizeOfJSONFile];

			// reading data into the array from the file
			inputStream.read(bytes);

			// close the input stream
			inputStream.close();

			String JSONString = new String(bytes, "UTF-8");

			// The asset must hold a JSON array of objects; any read or parse failure leaves jobj
			// as an empty object.
			JSONArray jsonArrays = new JSONArray(JSONString);

			// the last entry of the array is used
			for (int i = 0; i < jsonArrays.length(); i++) {
				jobj = jsonArrays.getJSONObject(i);
			}

		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		} catch (IOException e2) {

		} catch (JSONException e3) {

		}
		// Stays null when any step below fails, and the handler then receives that null.
		String resStrRetJson = null;
		try {

			HttpClient httpClient = new DefaultHttpClient();
			// params[0] is the endpoint URL, so execute must be called with at least one argument.
			HttpPost httppost = new HttpPost(params[0]);

			JSONObject securityDetailsObj = new JSONObject();
			JSONObject objJSON = new JSONObject();
			objJSON.put("ClientId",
					"1");
			objJSON.put("CenterId",
					"1");
			objJSON.put("Username",
					jobj.getString("App.DefaultCredentialsUsername"));
			objJSON.put("Password",
					jobj.getString("App.DefaultCredentialsPassword"));
			securityDetailsObj.put("securityInfo", objJSON);

			// The posted body has the shape
			// {"securityInfo":{"ClientId":"1","CenterId":"1","Username":...,"Password":...}}.
			StringEntity postBodyEntity = new StringEntity(
					securityDetailsObj.toString());
			postBodyEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			httppost.setEntity(postBodyEntity);

			HttpResponse response = httpClient.execute(httppost);

			HttpEntity entity = response.getEntity();
			resStrRetJson = EntityUtils.toString(entity);

			Log.i("TAG", "REGISTERED IN SERVICE");

		} catch (ClientProtocolException e1) { 
			Log.i("serv", "exception in service");
		} catch (IOException e2) { 
			Log.i("serv", "exception in service");
		} catch (JSONException e3) { 
			Log.i("serv", "exception in service");
		}
		return resStrRetJson;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground and passes its result, null after any
		// failure, to the handler.
		handler.responseHandle(result);
	}

}
