// Stand-in for Mojang's account profile, by which the server knows a player. Only the id is kept.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id) {
}
