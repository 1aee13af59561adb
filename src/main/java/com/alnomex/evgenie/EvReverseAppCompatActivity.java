/*
 * Empty abstract subtype of EvAppCompatActivity that adds no behaviour of its own.
 */
package com.alnomex.evgenie;

public abstract class EvReverseAppCompatActivity extends EvAppCompatActivity
{
}
