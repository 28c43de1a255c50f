/*
 * Converts Discourse objects to and from Gson JSON that records the runtime class name under
 * classType and the payload under classContent, so a subclass is rebuilt as its own class.
 * serialize writes a plain Discourse by hand as a discourseObjects array whose elements go back
 * through the context, and hands any subclass to the context by its runtime type. deserialize
 * reads classType first, loads that class, and then either rebuilds the child list or lets the
 * context decode classContent as that class.
 */
package cc.zalroria.prophet.types.json;

import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DiscourseJsonAdapter implements JsonSerializer<Discourse>,JsonDeserializer<Discourse>
{
    /**
     * Key names shared by serialize and deserialize; renaming either one stops JSON written under
     * the old name from being read.
     */
    private static String CLASS_TYPE = "classType";
    private static String CLASS_CONTENT = "classContent";

    @Override
    public JsonElement serialize(Discourse _discourse, Type _type, JsonSerializationContext _ctx)
    {
        JsonObject result = new JsonObject();
        result.add(CLASS_TYPE, new JsonPrimitive(_discourse.getClass().getName() ));
        // The exact class name is compared, so a subclass takes the else branch even though it is
        // a Discourse; for example, a plain Discourse with two sentences gives {classType: its
        // class name, classContent: {discourseObjects: [two entries]}}.
        if(Discourse.class.getName().equals(_discourse.getClass().getName()))
        {
            // We must serialize a simple discourse object.
            JsonArray jsonDiscourseObjects = new JsonArray();
            for( Discourse d: _discourse.getDiscourseObjects())
            {
                jsonDiscourseObjects.add(_ctx.serialize(d, Discourse.class));
            }
            JsonObject classContent=new JsonObject();
            classContent.add("discourseObjects",jsonDiscourseObjects);
            result.add(CLASS_CONTENT,classContent);
        }
        else
            // It is of a different class that is a subclass of Discourse
            // So serialize that.
        {
            result.add(CLASS_CONTENT, _ctx.serialize(_discourse));
        }
        return result;
    }

    @Override
    public Discourse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext _ctx)
            throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        String type = jsonObject.get(CLASS_TYPE).getAsString();
        JsonElement element = jsonObject.get(CLASS_CONTENT);
        try
        {

            // The class is loaded without being initialized and is rejected unless it is Discourse
            // or a subtype, so an unknown name or a name of another type ends in
            // JsonParseException.
            Class<?> cls = Class.forName(type, false, DiscourseJsonAdapter.class.getClassLoader());
            if(!Discourse.class.isAssignableFrom(cls))
            {
                throw new JsonParseException("Unknown element type: " + type);
            }
            if(cls == Discourse.class)
            {
                // A plain discourse holds only its children, each written through this adapter.
                Discourse discourse = new Discourse();
                for( JsonElement child: element.getAsJsonObject().getAsJsonArray("discourseObjects"))
                {
                    // Each child is cast to Sentence, so the rebuilt list holds only sentences.
                    discourse.getDiscourseObjects().add((Sentence) _ctx.deserialize(child, Discourse.class));
                }
                return discourse;
            }
            return _ctx.deserialize(element, cls);
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new JsonParseException("Unknown element type: " + type, cnfe );
        }
    }
}
