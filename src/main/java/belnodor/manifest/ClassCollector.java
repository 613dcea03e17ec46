/*
 * Loads each dex file in a build result with dexlib2, builds a ClassInfo for every class from its
 * stripped type, superclass and interface names, and puts it in the shared class hierarchy.
 * Classes that no SDK claims are added with all of their methods. Classes that an SDK claims mark
 * that SDK active and are mapped to it, and only their public, protected and constructor methods
 * are attached to the SDK. filterExistingFiles builds the input for registerClasses by dropping
 * paths that do not exist. The no-argument constructor leaves both singleton fields null, so
 * registerClasses needs an instance made with the boolean constructor.
 */
package belnodor.manifest;

import com.safedk.appwrapper.AppWrapperRunner;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.Opcodes;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.R.ClassRef;
import belnodor.model.MultiDexClassInfo;
import belnodor.R.SdkBuildResult;
import belnodor.R.SdkRegistry;
import belnodor.descriptor.DescriptorUtils;

/**
 * <p>
 *  Reads the classes of the input files and registers them with the SDK registry and the class hierarchy.
 * </p>
 */
public class ClassCollector
{
    /**
     * Same singleton that registerClasses also fetches locally as sdks; it is set only by the
     * boolean constructor.
     */
    private SdkRegistry registry;

    private ClassHierarchy resources;

    public ClassCollector()
    {
        super();
    }

    /**
     * Wraps each existing path in a File and adds it to a new result in input order. Missing paths
     * are logged and skipped, so an empty list or one where every path is missing gives an empty
     * result rather than null.
     */
    public SdkBuildResult filterExistingFiles(List paths)
    {
        SdkBuildResult result = new SdkBuildResult();
        for (String path : (List<String>) paths)
        {
            File targetFile = new File(path);
            if (!targetFile.exists())
            {
                AppWrapperRunner.getLogger().warn("Ignoring " + path + ": does not exists");
                continue;
            }
            result.add(targetFile);
        }
        return result;
    }

    /**
     * The flag is never read here; the constructor only binds the registry and hierarchy
     * singletons that registerClasses writes into.
     */
    public ClassCollector(boolean loadManifestData)
    {
        this();

        registry = SdkRegistry.getInstance();
        resources = ClassHierarchy.getInstance();
    }

    public void registerClasses(SdkBuildResult buildResult) throws IOException
    {
        for (File targetFile : (Iterable<File>) buildResult)
        {
            // Each file is loaded and walked class by class; an IOException while loading one file
            // leaves this method and skips every later file.
            for (ClassDef classObj : DexFileFactory
                    .loadDexFile(targetFile.getAbsolutePath(), (Opcodes) null).getClasses())
            {
                // strip the descriptor form of the class names
                String className = DescriptorUtils.stripDescriptor(classObj.getType());
                String superClassName = DescriptorUtils.stripDescriptor(classObj.getSuperclass());

                Set interfaces = new HashSet();
                for (String curr : (List<String>) classObj.getInterfaces())
                {
                    interfaces.add(DescriptorUtils.stripDescriptor(curr));
                }

                // This is the same SdkRegistry instance as the registry field, so calls through
                // either name change the same state.
                SdkRegistry sdks = SdkRegistry.getInstance();

                String packageName = sdks.resolveSdkForClass(className);
                // An empty package name means no SDK claims the class, so the lookup has to return
                // "" rather than null for the isEmpty test to work.
                if (packageName.isEmpty())
                {
                    // the class is outside any SDK
                    ClassInfo classInfo;
                    // The name is compared in slash form because it was stripped above; a dotted
                    // spelling of the same class would not match here.
                    if (className.equals("androidx/multidex/MultiDex"))
                    {
                        // MultiDex gets its own class info
                        classInfo = new MultiDexClassInfo(classObj.getAccessFlags());
                    }
                    else
                    {
                        classInfo = new ClassInfo(className, superClassName, interfaces, false, classObj.getAccessFlags());
                    }
                    
                    for (Method method : (Iterable<Method>) classObj.getMethods())
                    {
                        // Non-SDK methods are recorded with an empty SDK name, where the SDK
                        // branch passes packageName, and every method is kept whatever its access
                        // flags.
                        classInfo.addMethod(new ClassRef(
                                className, method.getName(),
                                DescriptorUtils.methodDescriptorWithReturn(method),
                                    AccessFlags.FINAL.isSet(method.getAccessFlags()), "", method));
                    }
                    resources.addClass(classInfo);
                    continue;
                }

                // the class is an SDK class
                sdks.setActive(packageName, true);

                String classDesc = DescriptorUtils.toDottedDescriptor(className);
                // A label is recorded only for a class whose dotted name does not begin with the
                // SDK package; classes inside the package leave the label unchanged.
                if (!classDesc.startsWith(packageName))
                {
                    sdks.setSdkLabel(packageName, classDesc);
                }
                sdks.mapClassToSdk(packageName, className);

                ClassInfo clazz = new ClassInfo(className, superClassName, interfaces, true, classObj.getAccessFlags());
                resources.addClass(clazz);

                for (Method method : (Iterable<Method>) classObj.getMethods())
                {
                    // every method activates the SDK, only public, protected
                    // and constructor methods are attached to it
                    registry.activateSdk(packageName, 1);
                    boolean isPublic =
                            AccessFlags.PUBLIC.isSet(method.getAccessFlags())
                                    || AccessFlags.PROTECTED.isSet(method.getAccessFlags());

                    // Package-private and private methods are skipped unless they are
                    // constructors; for example, a private init method is attached, but a private
                    // helper is not.
                    if (isPublic || method.getName().equals("<init>"))
                    {
                        registry.attachConfig(packageName, new ClassRef(
                                className, method.getName(),
                                DescriptorUtils.methodDescriptorWithReturn(method),
                                    AccessFlags.FINAL.isSet(method.getAccessFlags()), packageName,
                                    method));
                    }
                }
            }
        }
    }
}
