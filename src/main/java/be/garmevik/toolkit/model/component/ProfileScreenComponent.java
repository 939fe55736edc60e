/*
 * Declares a component in CustomScope that depends on NetComponent and lists ProfileScreenModule,
 * yet exposes no methods.
 */
package be.garmevik.toolkit.model.component;

import be.garmevik.toolkit.model.module.ProfileScreenModule;
import be.garmevik.toolkit.util.CustomScope;

import dagger.Component;

@CustomScope
@Component(dependencies = NetComponent.class, modules = ProfileScreenModule.class)
public interface ProfileScreenComponent {}
