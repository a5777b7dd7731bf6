// Stand-in for the platform (see stubs/ in the README): the base of every configuration object.
package com.kabira.platform.switchconfig;

public abstract class Config {
}
