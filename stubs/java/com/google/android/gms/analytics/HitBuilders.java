/*
 * Stand-in for Google Analytics' hit builders: an event's fields, as a tracker sends them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class EventBuilder
	{
		private final Map<String, String> mFields = new HashMap<String, String>();

		public EventBuilder setCategory(String category)
		{
			// Keys are plain names here, such as category or dimension1, unlike Google Analytics,
			// whose builder uses parameter keys such as &ec.
			mFields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			mFields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			mFields.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value)
		{
			mFields.put("value", Long.toString(value));
			return this;
		}

		public EventBuilder setCustomDimension(int index, String dimension)
		{
			mFields.put("dimension" + index, dimension);
			return this;
		}

		public EventBuilder setCustomMetric(int index, float metric)
		{
			mFields.put("metric" + index, Float.toString(metric));
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(mFields);
		}
	}
}
