package org.geysermc.conduit;

import java.util.List;

/// A call followed through: what it returned, the instance calls it made in order, and the loader its classes
/// came from.
public record Trace(Value returned, List<Value.InstanceCall> calls, ClassLoader loader) {}
