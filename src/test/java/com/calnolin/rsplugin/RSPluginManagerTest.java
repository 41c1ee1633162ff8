package com.calnolin.rsplugin;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class RSPluginManagerTest extends UnityTestCase
{
    static final String RECORDING = RecordingPlugin.class.getName();

    @Test
    public void registryCreatesOncePerNameAndRoutesByName()
    {
        startGame();
        manager().CreateNativePlugin(RECORDING);
        RecordingPlugin plugin = (RecordingPlugin) manager().GetPlugin(RECORDING);
        assertEquals(RECORDING, plugin.pluginName);
        assertSame(plugin, manager().CreatePlugin(RECORDING));

        manager().SendMessageToNative(RECORDING, "kHello", "{}");
        assertEquals("kKey=data", manager().FetchDataFromNative(RECORDING, "kKey", "data"));

        manager().SendMessageToNative("com.example.Unknown", "kHello", "{}");
        assertEquals("", manager().FetchDataFromNative("com.example.Unknown", "kKey", "data"));
        assertNull(manager().CreatePlugin("com.example.Unknown"));
        assertNull(manager().GetPlugin("com.example.Unknown"));
        manager().DestroyNativePlugin("com.example.Unknown");

        manager().DestroyNativePlugin(RECORDING);
        assertNull(manager().GetPlugin(RECORDING));
        manager().SendMessageToNative(RECORDING, "kHello", "again");
        assertEquals(Arrays.asList("init", "kHello {}", "Destroy"), plugin.calls);
    }
}
