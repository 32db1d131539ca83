//! rustentity: the native side of org.lanrera.entitytickrust.RustBridge. Java writes mobs and players
//! into per-level direct buffers (little-endian), `filterShared` writes the UUIDs of the mobs allowed to
//! tick into the level's out buffer. Errors become Java exceptions; nothing panics across JNI.

use std::collections::{BTreeMap, HashMap, HashSet};
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::atomic::{AtomicBool, Ordering};
use std::sync::{LazyLock, Mutex, MutexGuard};
use std::time::Instant;

use font8x8::{UnicodeFonts, BASIC_FONTS};
use jni::objects::{GlobalRef, JByteBuffer, JClass, JLongArray, JString};
use jni::sys::{jdouble, jint, jstring};
use jni::JNIEnv;
use minifb::{Window, WindowOptions};

/// A registered direct buffer: its address and byte capacity, kept alive by a global reference.
struct Buffer {
    _owner: GlobalRef,
    addr: *mut u8,
    cap: usize,
}

struct LevelBuffers {
    entities: Buffer,
    players: Buffer,
    out: Buffer,
}

// The buffers are only touched while LEVELS is locked.
unsafe impl Send for LevelBuffers {}

struct Stats {
    tick: i32,
    mobs: usize,
    players: usize,
    allowed: usize,
    whitelisted: usize,
    nanos: u128,
}

#[derive(Default)]
struct StatsBook {
    levels: BTreeMap<String, Stats>,
    last: Option<String>,
}

static LEVELS: LazyLock<Mutex<HashMap<String, LevelBuffers>>> = LazyLock::new(Default::default);
static WHITELIST: LazyLock<Mutex<HashSet<i64>>> = LazyLock::new(Default::default);
static STATS: LazyLock<Mutex<StatsBook>> = LazyLock::new(Default::default);
static WINDOW_OPEN: AtomicBool = AtomicBool::new(false);

fn lock<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

/// Runs a JNI call's body; an error or a panic is thrown as a Java IllegalStateException.
fn guard<T>(env: &mut JNIEnv, fallback: T, body: impl FnOnce(&mut JNIEnv) -> Result<T, String>) -> T {
    let message = match catch_unwind(AssertUnwindSafe(|| body(env))) {
        Ok(Ok(value)) => return value,
        Ok(Err(message)) => message,
        Err(_) => "rustentity panicked".to_string(),
    };
    if !env.exception_check().unwrap_or(true) {
        let _ = env.throw_new("java/lang/IllegalStateException", message);
    }
    fallback
}

fn jerr(e: jni::errors::Error) -> String {
    e.to_string()
}

fn buffer(env: &mut JNIEnv, b: JByteBuffer) -> Result<Buffer, String> {
    Ok(Buffer {
        addr: env.get_direct_buffer_address(&b).map_err(jerr)?,
        cap: env.get_direct_buffer_capacity(&b).map_err(jerr)?,
        _owner: env.new_global_ref(b).map_err(jerr)?,
    })
}

impl Buffer {
    fn bytes(&self) -> &mut [u8] {
        unsafe { std::slice::from_raw_parts_mut(self.addr, self.cap) }
    }
}

/// The row count in a buffer's header, checked against its capacity (`row` bytes a row).
fn count(bytes: &[u8], row: usize, what: &str) -> Result<usize, String> {
    let n = i32::from_le_bytes(bytes.get(..4).ok_or(format!("{what} buffer holds no count"))?.try_into().unwrap());
    if n < 0 || 4 + n as usize * row > bytes.len() {
        return Err(format!("{what} count {n} exceeds its buffer of {} bytes", bytes.len()));
    }
    Ok(n as usize)
}

/// The 8 bytes of row `i` of column `column`, with `n` rows a column.
fn cell(bytes: &[u8], column: usize, n: usize, i: usize) -> [u8; 8] {
    let at = 4 + (column * n + i) * 8;
    bytes[at..at + 8].try_into().unwrap()
}

fn f64_cell(bytes: &[u8], column: usize, n: usize, i: usize) -> f64 {
    f64::from_le_bytes(cell(bytes, column, n, i))
}

fn stats_line(s: &Stats) -> String {
    format!(
        "tick={} allowed={}/{} players={} whitelisted={} time={:.3} ms",
        s.tick, s.allowed, s.mobs, s.players, s.whitelisted, s.nanos as f64 / 1_000_000.0
    )
}

#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_registerBuffers<'l>(
    mut env: JNIEnv<'l>, _class: JClass<'l>, level: JString<'l>, entities: JByteBuffer<'l>,
    players: JByteBuffer<'l>, out: JByteBuffer<'l>, _entities_cap: jint, _players_cap: jint,
) {
    guard(&mut env, (), |env| {
        let name: String = env.get_string(&level).map_err(jerr)?.into();
        let buffers = LevelBuffers { entities: buffer(env, entities)?, players: buffer(env, players)?, out: buffer(env, out)? };
        lock(&LEVELS).insert(name, buffers);
        Ok(())
    })
}

/// entities: [N i32][x f64 xN][y][z][uuidMost i64 xN][uuidLeast][typeHash]; players: [M i32][x][y][z];
/// out: [K i32] then K (most, least) pairs. A mob passes near a player (within radiusXZ on x and z,
/// radiusY on y) or with a whitelisted type hash (0 is no id).
#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_filterShared<'l>(
    mut env: JNIEnv<'l>, _class: JClass<'l>, level: JString<'l>, radius_xz: jdouble, radius_y: jdouble, tick: jint,
) -> jint {
    guard(&mut env, 0, |env| {
        let name: String = env.get_string(&level).map_err(jerr)?.into();
        let start = Instant::now();
        let levels = lock(&LEVELS);
        let buffers = levels.get(&name).ok_or(format!("no buffers registered for {name}"))?;
        let (ent, pl, out) = (buffers.entities.bytes(), buffers.players.bytes(), buffers.out.bytes());
        let n = count(ent, 48, "entities")?;
        let m = count(pl, 24, "players")?;
        if 4 + n * 16 > out.len() {
            return Err(format!("out buffer of {} bytes cannot hold {n} mobs", out.len()));
        }
        let whitelist = lock(&WHITELIST);
        let (mut allowed, mut whitelisted) = (0, 0);
        for i in 0..n {
            let (x, y, z) = (f64_cell(ent, 0, n, i), f64_cell(ent, 1, n, i), f64_cell(ent, 2, n, i));
            let hash = i64::from_le_bytes(cell(ent, 5, n, i));
            let listed = hash != 0 && whitelist.contains(&hash);
            whitelisted += listed as usize;
            let near = (0..m).any(|j| {
                (f64_cell(pl, 0, m, j) - x).abs() <= radius_xz
                    && (f64_cell(pl, 1, m, j) - y).abs() <= radius_y
                    && (f64_cell(pl, 2, m, j) - z).abs() <= radius_xz
            });
            if listed || near {
                let at = 4 + allowed * 16;
                out[at..at + 8].copy_from_slice(&cell(ent, 3, n, i));
                out[at + 8..at + 16].copy_from_slice(&cell(ent, 4, n, i));
                allowed += 1;
            }
        }
        out[..4].copy_from_slice(&(allowed as i32).to_le_bytes());
        let stats = Stats { tick, mobs: n, players: m, allowed, whitelisted, nanos: start.elapsed().as_nanos() };
        let mut book = lock(&STATS);
        book.levels.insert(name.clone(), stats);
        book.last = Some(name);
        Ok(allowed as jint)
    })
}

#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_updateWhitelist<'l>(
    mut env: JNIEnv<'l>, _class: JClass<'l>, hashes: JLongArray<'l>,
) {
    guard(&mut env, (), |env| {
        let mut values = vec![0i64; env.get_array_length(&hashes).map_err(jerr)? as usize];
        env.get_long_array_region(&hashes, 0, &mut values).map_err(jerr)?;
        *lock(&WHITELIST) = values.into_iter().collect();
        Ok(())
    })
}

fn java_string(env: &mut JNIEnv, text: String) -> Result<jstring, String> {
    Ok(env.new_string(text).map_err(jerr)?.into_raw())
}

#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_getLastStatsFor<'l>(
    mut env: JNIEnv<'l>, _class: JClass<'l>, level: JString<'l>,
) -> jstring {
    guard(&mut env, std::ptr::null_mut(), |env| {
        let name: String = env.get_string(&level).map_err(jerr)?.into();
        let line = lock(&STATS).levels.get(&name).map_or(format!("no data for {name}"), stats_line);
        java_string(env, line)
    })
}

#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_getLastStats<'l>(
    mut env: JNIEnv<'l>, _class: JClass<'l>,
) -> jstring {
    guard(&mut env, std::ptr::null_mut(), |env| {
        let book = lock(&STATS);
        let line = match book.last.as_ref().and_then(|name| Some((name, book.levels.get(name)?))) {
            Some((name, stats)) => format!("{name}: {}", stats_line(stats)),
            None => "no data".to_string(),
        };
        drop(book);
        java_string(env, line)
    })
}

/// Opens the stats window on its own thread unless it is open already.
#[no_mangle]
pub extern "system" fn Java_org_lanrera_entitytickrust_RustBridge_startStatsWindow<'l>(_env: JNIEnv<'l>, _class: JClass<'l>) {
    if WINDOW_OPEN.swap(true, Ordering::SeqCst) {
        return;
    }
    std::thread::spawn(|| {
        if catch_unwind(run_window).is_err() {
            eprintln!("[rustentity] stats window panicked");
        }
        WINDOW_OPEN.store(false, Ordering::SeqCst);
    });
}

fn run_window() {
    const WIDTH: usize = 720;
    const HEIGHT: usize = 160;
    let mut window = match Window::new("EntityTickRust stats", WIDTH, HEIGHT, WindowOptions::default()) {
        Ok(window) => window,
        Err(e) => return eprintln!("[rustentity] cannot open the stats window: {e}"),
    };
    window.set_target_fps(4);
    let mut pixels = vec![0u32; WIDTH * HEIGHT];
    while window.is_open() {
        let lines: Vec<String> = {
            let book = lock(&STATS);
            if book.levels.is_empty() {
                vec!["no data yet".to_string()]
            } else {
                book.levels.iter().map(|(name, s)| format!("{name}: {}", stats_line(s))).collect()
            }
        };
        pixels.fill(0x0020_2428);
        for (row, line) in lines.iter().enumerate() {
            for (col, ch) in line.chars().enumerate() {
                let glyph = BASIC_FONTS.get(ch).unwrap_or([0; 8]);
                for (gy, bits) in glyph.iter().enumerate() {
                    for gx in 0..8 {
                        let (x, y) = (8 + col * 8 + gx, 8 + row * 12 + gy);
                        if bits >> gx & 1 == 1 && x < WIDTH && y < HEIGHT {
                            pixels[y * WIDTH + x] = 0x00e8_e8e8;
                        }
                    }
                }
            }
        }
        if let Err(e) = window.update_with_buffer(&pixels, WIDTH, HEIGHT) {
            return eprintln!("[rustentity] stats window: {e}");
        }
    }
}
