/*
 * Runtime-retained marker for test methods deferred until pooled tests finish.
 */
package com.lanlaria.solution.common.testing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SingleThreadedTest {
}
