#!/usr/bin/env python3
"""Android resources for the Maven build (called at generate-sources): android_res.py <project dir> <build dir>.

Unpacks each AAR that maven-dependency-plugin copied to <build>/aars (its classes into <build>/classes), rewrites a
copy of its res/ where Debian's aapt (v1, Android 10 era) can't read it, links the app's res with the AARs' res into
<build>/resources.ap_, writes R classes for the SDK and library packages to <build>/generated-sources/r (the app
package's R is the committed one), and writes the test config by which Robolectric finds the manifest and resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

proj, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
APP_PACKAGE = 'com.gartanix.whiteboardlocal'
OWN_PACKAGES = ['com.gartanix.mswhiteboardsdk']
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def newer_api_folder(name):
    m = re.search(r'-v(\d+)$', name)
    return m is not None and int(m.group(1)) >= 30


def rewrite_res(res):
    """Rewrites the parts of a library's res/ that aapt v1 rejects."""
    for d in os.listdir(res):
        if newer_api_folder(d):
            shutil.rmtree(os.path.join(res, d))
    files = glob.glob(f'{res}/*/*.xml')
    macros = {}
    for path in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
            macros[name] = value
    for path in files:
        text = original = read(path)
        folder = os.path.basename(os.path.dirname(path))
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
        text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
        if not folder.startswith('values'):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            write(path, text)


def unpack_aars():
    extra, res_dirs, rtxt = [], [], {}
    classes = f'{build}/classes'
    for aar in sorted(glob.glob(f'{build}/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        dest = f'{build}/aar/{name}'
        if not os.path.isdir(dest):
            tmp = dest + '.tmp'
            shutil.rmtree(tmp, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(tmp)
            if os.path.isdir(f'{tmp}/res'):
                rewrite_res(f'{tmp}/res')
            os.rename(tmp, dest)
        stamp = f'{classes}/META-INF/aar-classes-{name}'
        if os.path.exists(f'{dest}/classes.jar') and not os.path.exists(stamp):
            with zipfile.ZipFile(f'{dest}/classes.jar') as z:
                z.extractall(classes, [n for n in z.namelist()
                                       if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
            write(stamp, '')
        package = re.search(r'package="([^"]+)"', read(f'{dest}/AndroidManifest.xml')).group(1)
        if os.path.isdir(f'{dest}/res') and os.listdir(f'{dest}/res'):
            res_dirs.append(f'{dest}/res')
        if os.path.exists(f'{dest}/R.txt') and os.path.getsize(f'{dest}/R.txt') > 0:
            extra.append(package)
            rtxt[package] = f'{dest}/R.txt'
    return extra, res_dirs, rtxt


def add_missing_styleable_indexes(r_java, r_txt):
    """Fields that aapt v1 drops (android:lStar) get the index of their twin, as library bytecode reads them."""
    text = read(r_java)
    have = set(re.findall(r'public static final int ([A-Za-z0-9_]+)=', text.replace(' = ', '=')))
    values = dict(re.findall(r'public static final int ([A-Za-z0-9_]+)\s*=\s*(\d+);', text))
    added = []
    for field in re.findall(r'^int styleable (\S+) \d+$', read(r_txt), re.M):
        if field not in have and '_android_' in field:
            twin = field.replace('_android_', '_', 1)
            if twin in values:
                added.append(f'        public static final int {field} = {values[twin]};')
    if added:
        text = text.replace('public static final class styleable {',
                            'public static final class styleable {\n' + '\n'.join(added), 1)
        write(r_java, text)


def main():
    extra, lib_res, rtxt = unpack_aars()
    manifest = read(f'{proj}/src/main/AndroidManifest.xml').replace('${applicationId}', APP_PACKAGE)
    write(f'{build}/AndroidManifest.xml', manifest)
    raw_r = f'{build}/aapt-r'
    shutil.rmtree(raw_r, ignore_errors=True)
    os.makedirs(raw_r)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', f'{build}/AndroidManifest.xml', '-I', FRAMEWORK, '-J', raw_r, '-F', f'{build}/resources.ap_']
    if os.path.isdir(f'{proj}/src/main/res'):
        cmd += ['-S', f'{proj}/src/main/res']
    for res in lib_res:
        cmd += ['-S', res]
    if os.path.isdir(f'{proj}/src/main/assets'):
        cmd += ['-A', f'{proj}/src/main/assets']
    cmd += ['--extra-packages', ':'.join(OWN_PACKAGES + extra)]
    subprocess.run(cmd, check=True)
    out = f'{build}/generated-sources/r'
    shutil.rmtree(out, ignore_errors=True)
    for r_java in glob.glob(f'{raw_r}/**/R.java', recursive=True):
        rel = os.path.relpath(r_java, raw_r)
        if rel.replace(os.sep, '.') == APP_PACKAGE + '.R.java':
            continue
        package = os.path.dirname(rel).replace(os.sep, '.')
        write(f'{out}/{rel}', read(r_java))
        if package in rtxt:
            add_missing_styleable_indexes(f'{out}/{rel}', rtxt[package])
    write(f'{build}/test-classes/com/android/tools/test_config.properties',
          f'android_merged_manifest={build}/AndroidManifest.xml\n'
          f'android_resource_apk={build}/resources.ap_\n'
          f'android_custom_package={APP_PACKAGE}\n')


main()
