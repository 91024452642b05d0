/*
 * Declares a public final class with an empty body, so it offers no fields or methods.
 */
package com.lanvazo.activities;

public final class PlaygroundActivityUtils {}
