// Android build steps that Maven lacks: each AAR's classes.jar onto the class path (as a system
// dependency), an R class for each library from its R.txt, and aapt for the app's R and resources.
import java.util.zip.ZipFile
import org.apache.maven.model.Dependency

def base = project.basedir
def target = new File(project.build.directory)
def libR = new File(target, 'generated-sources/aar-r')
def appR = new File(target, 'generated-sources/r')
def typeIds = [:]
def nextId = [:]

project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aar/${aar.groupId}.${aar.artifactId}")
    dir.mkdirs()
    new ZipFile(aar.file).withCloseable { zip ->
        def classes = zip.getEntry('classes.jar')
        if (classes) {
            def jar = new File(dir, 'classes.jar')
            jar.bytes = zip.getInputStream(classes).bytes
            project.model.addDependency(new Dependency(groupId: aar.groupId, artifactId: "${aar.artifactId}-classes",
                version: aar.version, scope: 'system', systemPath: jar.path))
        }
        def rTxt = zip.getEntry('R.txt')
        def manifest = zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text
        def pkg = (manifest =~ /package="([^"]+)"/)[0][1]
        if (!rTxt) return
        def types = [:].withDefault { new StringBuilder() }
        zip.getInputStream(rTxt).text.eachLine { line ->
            def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
            if (!m) return
            def (all, kind, type, name, value) = m[0]
            if (kind == 'int[]') {
                value = "new int[] ${value}"
            } else if (type != 'styleable') {
                def typeId = typeIds.computeIfAbsent(type) { typeIds.size() + 1 }
                def id = nextId.merge(type, 1, Integer::sum)
                value = String.format('0x7e%02x%04x', typeId, id)
            }
            types[type].append("    public static ${kind} ${name} = ${value};\n")
        }
        def file = new File(libR, pkg.replace('.', '/') + '/R.java')
        file.parentFile.mkdirs()
        file.text = "package ${pkg};\n\npublic final class R {\n" + types.collect { type, body ->
            "  public static final class ${type} {\n${body}  }\n"
        }.join() + "}\n"
    }
}
project.setDependencyArtifacts(null)

appR.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '-J', appR.path, '-M', "${base}/src/main/AndroidManifest.xml",
    '-S', "${base}/src/main/res", '-I', project.properties['framework.res'], '-F', "${target}/resources.ap_"]
def process = aapt.execute()
def err = new StringBuilder()
process.waitForProcessOutput(System.out, err)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed: ${err}")

[libR, appR, new File(base, 'stubs/tv-material3')].each { project.addCompileSourceRoot(it.path) }
project.addTestCompileSourceRoot(new File(base, 'stubs/host').path)

// Robolectric reads the app's manifest and resources from here.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${base}/src/main/AndroidManifest.xml
android_merged_assets=${base}/src/main/assets
android_resource_apk=${target}/resources.ap_
android_custom_package=com.drasabex.homekaraoke
"""
