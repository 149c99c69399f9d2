// Stand-in for Simple Voice Chat's wrapper of a game entity.
package de.maxhenkel.voicechat.api;

public interface Entity {
}
