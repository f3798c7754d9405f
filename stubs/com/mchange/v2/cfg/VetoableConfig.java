package com.mchange.v2.cfg;

// Stand-in for the outside package com.mchange.v2.cfg: a marker interface, with no members.
public interface VetoableConfig
{}
