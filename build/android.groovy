// Runs at Maven's initialize phase (gmavenplus): unpacks every AAR dependency under target/aars, puts
// its classes.jar on the class paths in place of the .aar, copies each AAR's res/ in a form that
// Debian's aapt reads, makes R for the app and every library package with aapt, and writes the
// test_config.properties that tells Robolectric where the resources and manifest are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def resCopies = new File(target, 'aar-res')
def gen = new File(target, 'generated-sources/r')
def emptyClasses = new File(target, 'aars/empty')
emptyClasses.mkdirs()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

def packages = []
def resDirs = []
if (project.artifacts.isEmpty()) throw new IllegalStateException('dependencies are not resolved yet')
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    def classes = new File(dir, 'classes.jar')
    a.file = classes.exists() ? classes : emptyClasses

    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    if (pkg) packages << pkg
    def res = new File(dir, 'res')
    if (!res.isDirectory() || !res.listFiles()) return
    def copy = new File(resCopies, dir.name)
    if (!copy.exists()) {
        res.eachFileRecurse { f ->
            if (f.directory) return
            def out = new File(copy, res.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                // aapt (API 29) knows neither <id name=.../> nor android:lStar.
                out.text = f.getText('UTF-8')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/(?m)^.*android:lStar.*$\n?/, '')
            } else {
                out.bytes = f.bytes
            }
        }
    }
    resDirs << copy
}

gen.mkdirs()
project.addCompileSourceRoot(gen.path)
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.path, '-M', manifest.path,
           '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'), '-I', project.properties['android.framework.res'],
        '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
    "android_resource_apk=${apk.absolutePath}\n" +
    "android_custom_package=ir.ralviren.chat\n"
