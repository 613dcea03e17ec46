/*
 * Lists the other installed packages that share at least one signing certificate with this app;
 * the aggregator uses the list to find candidate token providers.
 */
package com.meldelix.identities.sso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utility{
    public static List<String> GetPackagesSignedWithSameKey(Context context) {
        List<String> packages = new ArrayList<String>();

        PackageInfo package_info = null;
        try {
            // If this app's own package info cannot be read, the empty list is returned.
            package_info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return packages;
        }

        final Set<Signature> signatures = new HashSet<Signature>(Arrays.asList(package_info.signatures));

        for (PackageInfo pi: context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            // Skip our package.
            if (pi.packageName.equals(package_info.packageName)){
                continue;
            }

            // test the signatures to see if any are in our package's keys. If so, add the package to the result list
            for (Signature sig : pi.signatures) {
                // One shared signature is enough: with this app signed by {A}, a package signed by
                // {B, A} is listed and one signed by {B} alone is not. The break stops a package
                // from being added twice.
                if(signatures.contains(sig)) {
                    packages.add(pi.packageName);
                    break;
                }
            }
        }
        return packages;
    }
}
