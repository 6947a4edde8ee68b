/*
 * Naming a project under the home folder's AVO projects folder fails with "Path does not exist"
 * when the folder is missing. A second name on the same singleton must fail with the same message,
 * so one failed open does not block the next.
 */
package com.BrasaLin.AVO;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;

/** Naming the AVO project opens it from the home folder's AvoProjects. */
class AvoProjectTest
{
    @TempDir
    Path dir;

    @Test
    void aFailedOpenLeavesTheProjectFreeToOpenAnother() throws Exception
    {
        // The home folder is the empty temp directory, so neither name has a project folder behind
        // it.
        LauncherFixtures.setHome(dir);
        AvoProject p = AvoProject.singleton();
        Exception first = assertThrows(Exception.class, () -> p.setName("Missing"));
        assertEquals("Path does not exist", first.getMessage());
        Exception second = assertThrows(Exception.class, () -> p.setName("AlsoMissing"));
        assertEquals("Path does not exist", second.getMessage());
    }
}
