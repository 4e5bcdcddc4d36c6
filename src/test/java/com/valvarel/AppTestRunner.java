/*
 * Robolectric runner for these tests. It builds each test's class loader from the default
 * configuration but leaves the com.umeng package out of instrumentation, so those classes load
 * unchanged.
 */
package com.valvarel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, leaving the served Umeng classes as they are (their old bytecode can't be rewritten). */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Every other package keeps the default instrumentation rules for that test method.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.umeng")
                .build();
    }
}
