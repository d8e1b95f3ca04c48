/*
 * Checks that MemoizedProvider calls its factory only on the first get and returns that same value
 * afterwards, even when the value is null.
 */
package com.google.firebase.components;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class MemoizedProviderTest {

    @Test
    public void theFactoryRunsOnceAndItsValueIsKept() {
        // A one-element array lets the lambda count its calls.
        int[] calls = {0};
        MemoizedProvider<Object> provider =
                new MemoizedProvider<>(container -> new Object[]{++calls[0]}, null);
        Object first = provider.get();
        assertSame(first, provider.get());
        assertEquals(1, calls[0]);
    }

    @Test
    public void aNullValueIsKeptToo() {
        int[] calls = {0};
        MemoizedProvider<Object> provider = new MemoizedProvider<>(container -> {
            calls[0]++;
            return null;
        }, null);
        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls[0]);
    }
}
