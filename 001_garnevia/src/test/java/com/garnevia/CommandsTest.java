package com.garnevia;

import com.garnevia.ai.HiggsfieldAuth;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {
    @BeforeEach
    void clean() {
        Game.reset();
    }

    @Test
    void statusAsksToSignInUntilSignedIn() {
        HiggsfieldAuth.signOut();
        assertTrue(Game.run("/higgsfield status").contains("Sign in required. Run /higgsfield auth"));
        Game.signIn();
        assertTrue(Game.run("/higgsfield status").contains("[Higgsfield] Signed in."));
    }
}
