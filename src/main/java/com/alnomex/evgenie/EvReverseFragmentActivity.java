/*
 * Empty abstract subtype of EvFragmentActivity that adds no behaviour of its own.
 */
package com.alnomex.evgenie;

public abstract class EvReverseFragmentActivity extends EvFragmentActivity
{
}
