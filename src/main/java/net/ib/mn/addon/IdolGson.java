/*
 * Builds Gson instances that map snake_case JSON field names to Java fields and parse date strings
 * of the form yyyy-MM-dd'T'HH:mm:ss through DateDeserializer. The boolean picks the zone the date
 * strings are read in: Asia/Seoul when true, UTC otherwise. getInstance builds a new Gson on every
 * call.
 */
package net.ib.mn.addon;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IdolGson {
	/**
	 * Create Gson Object
	 * @param useKoreaTime TimeZone
	 * @return Gson Object (LOWER_CASE_WITH_UNDERSCORES)
	 */
	public static Gson createGson(boolean useKoreaTime) {
		GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.registerTypeAdapter(Date.class, new DateDeserializer(useKoreaTime))
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.create();
		gson = builder.create();
		return gson;
	}
	
	/**
	 * Create Gson Object with UTC TimeZome
	 * see {{@link #createGson(boolean)}}
	 * @return Gson Object (LOWER_CASE_WITH_UNDERSCORES)
	 */
	public static Gson createGson() {
		return createGson(false);
	}

	public static Gson getInstance(boolean useKoreaTime) { return createGson(useKoreaTime); }

	public static Gson getInstance() { return createGson(); }
	
	/**
	 * <p>Deserializer for JsonElement to convert String to Date.</p>
	 */
	public static class DateDeserializer implements JsonDeserializer<Date> {
		private boolean useKoreaTime;
		
		public DateDeserializer(boolean useKoreaTime) {
			this.useKoreaTime = useKoreaTime;
		}
		
	    @Override
	    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
	        String date = element.getAsString();
	        
	        // A new formatter per call keeps parses independent across threads, since
	        // SimpleDateFormat holds mutable state.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	        if(useKoreaTime)
	        	formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
	        else
	        	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        try {
	            return formatter.parse(date);
	        }catch (ParseException e) {
	            e.printStackTrace();
	            return null;
	        }
	    }
	}
}
