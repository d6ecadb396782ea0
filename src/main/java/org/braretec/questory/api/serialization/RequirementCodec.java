/*
 * Contract for converting one Requirement subtype to and from JSON config and network buffers;
 * both readers take a SerializationContext and throw checked exceptions, while the writers fill a
 * supplied object or buffer.
 */
package org.braretec.questory.api.serialization;

import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;

import org.braretec.questory.api.exceptions.ConfigException;
import org.braretec.questory.api.exceptions.NetworkDecodeException;
import org.braretec.questory.quest.Requirement;

public interface RequirementCodec<R extends Requirement> {
    R fromJson(JsonObject json, SerializationContext ctx) throws ConfigException;
    void toJson(R value, JsonObject out);
    void toNetwork(R value, FriendlyByteBuf buf);
    R fromNetwork(FriendlyByteBuf buf, SerializationContext ctx) throws NetworkDecodeException;
}
