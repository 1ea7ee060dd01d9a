/*
 * Stand-in for the work manager's database type.
 */
package androidx.work.impl;

public abstract class WorkDatabase {}
