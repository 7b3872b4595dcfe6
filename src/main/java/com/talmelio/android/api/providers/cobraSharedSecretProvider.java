/*
 * Subclasses TalmelioSharedSecretProvider unchanged, inheriting all its behavior and adding no
 * members.
 */
package com.talmelio.android.api.providers;

public class cobraSharedSecretProvider extends TalmelioSharedSecretProvider {
}
