/*
 * Parses a clip record whose nested media object holds a number written in exponent form. It then
 * checks that the number reads back as a double through getJSONObject and getDouble. 9.791667E-4
 * equals 0.0009791667, the value the assertion compares against.
 */
package telvabex.plugins.shared.rest.serialization;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class JSONTest {

	@Test
	public void testParseNumberInEFormat() throws Exception {
		String jsonClipData = "{\"ID\":17006839,\"seqNo\":19,\"type\":\"clip\",\"media\":{\n" + 
				"\"ID\":17021584,\"seqNo\":13,\"tape\":null,\"aspectRatio\":1.77778,\"still\":false,\"proxyOffset\":9.791667E-4,\"metadata\":{\"telvabex.catdv.archive.AmazonS3.serviceType\":\"AmazonS3\",\"telvabex.catdv.archive.AmazonS3.serviceName\":\"Ceph S3\"}}}";
		
		Object parsed = JSON.parse(jsonClipData);
		Assertions.assertTrue(parsed instanceof JSONObject);
		
		JSONObject jsonClip = (JSONObject)parsed;
		
		Assertions.assertTrue(jsonClip.containsKey("media"));
		
		JSONObject jsonMedia = jsonClip.getJSONObject("media");
		
		Assertions.assertTrue(jsonMedia.containsKey("proxyOffset"));
		
		Assertions.assertEquals(0.0009791667, jsonMedia.getDouble("proxyOffset"));
	}

}
