/*
 * Checks that Glide, created for the application, uses the decode format set by
 * GlideConfiguration, which Glide can only find through the manifest.
 */
package com.dalrinor.koleksilagubugis;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is reached by reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		// Glide 3's own default is PREFER_RGB_565: only GlideConfiguration sets ARGB_8888
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
