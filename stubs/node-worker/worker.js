'use strict';
/*
 * Stand-in for the Node.js code worker. It is not the real worker: it connects to the server's
 * node port, speaks the framed protocol of info.quavilor.server.services.node.NodeConnection and
 * runs the code that users upload per bucket through /code:
 *  - module code (key /code/<bucket>/module), called through GET/POST /code/<bucket>[?query],
 *  - handlers (keys /code/<bucket>/insert|update|delete|partial), called by the NodeStage,
 *  - the validation code of the schema classes, run before the insert and update handlers.
 *
 * Start: node worker.js tcp://<host>:<port> [<api base url>] [debug]
 * (NodeService appends these arguments to --node-cmd and runs it in the nodeModules folder.)
 * The first stdout line tells the server that the worker is connected; all later output goes to
 * stderr, because the server never reads stdout again.
 *
 * Frame: 3-byte big-endian data length, 1-byte type, 2-byte request id, data. Types (their
 * ordinals): PING, PONG, HEADER, HEADER_FINAL, DATA, DATA_FINAL, LOG. A request or a response is
 * a JSON header (HEADER_FINAL when it has no body, else HEADER followed by DATA... DATA_FINAL).
 * Request header: {method, path, headers, token, userId, roleIds}; response header:
 * {status, reason, headers}. Error responses carry {"status": n, "message": "..."} as JSON.
 *
 * Code is CommonJS (module.exports / exports, require resolves from the working directory).
 *  - module: exports.get / exports.post (by HTTP method), else exports.call, else module.exports
 *    as a function; called as fn(db, data, req). data is the parsed body (JSON, text or Buffer),
 *    or the query parameters when there is no body.
 *  - handler: exports.onInsert / onUpdate / onDelete / onPartial, else module.exports as a
 *    function; called as fn(db, entity, req). Its result (or the entity it changed) is the
 *    object or update the server goes on with; a delete handler's result is ignored.
 *  - validation code: exports.validate, else module.exports as a function; called as
 *    fn(entity, db); throwing or returning false rejects the write.
 * A function may return a value or a Promise. undefined/null answers 204, a string text
 * (Accept's text type, else text/plain), a Buffer application/octet-stream, anything else JSON.
 * A thrown error answers its numeric `status` if it has one, else 475 (script abortion) for
 * handlers and validation and 500 for modules.
 * db holds the caller's token, userId and roleIds, the API base url, and fetch(path, init), which
 * calls the server's REST API as that caller.
 */
const net = require('net');
const vm = require('vm');
const zlib = require('zlib');
const path = require('path');
const { STATUS_CODES } = require('http');
const { createRequire } = require('module');

const [target, apiBase = '', debugFlag] = process.argv.slice(2);
const debug = debugFlag === 'debug';
const address = new URL(target);
const requireCode = createRequire(path.join(process.cwd(), 'index.js'));

const PING = 0, PONG = 1, HEADER = 2, HEADER_FINAL = 3, DATA = 4, DATA_FINAL = 5;
const MAX_DATA = 0xFFFFFF;
const HANDLERS = { insert: 'onInsert', update: 'onUpdate', delete: 'onDelete', partial: 'onPartial' };

const codes = new Map();       // code key -> source
const validations = new Map(); // bucket name -> validation source
const loaded = new Map();      // code key or "validate:<bucket>" -> module.exports

function fail(status, message) {
    return Object.assign(new Error(message), { status });
}

function compile(source, filename) {
    return vm.compileFunction(source, ['exports', 'require', 'module', '__filename', '__dirname'], { filename });
}

function load(key, source) {
    if (!loaded.has(key)) {
        const module = { exports: {} };
        compile(source, key).call(module.exports, module.exports, requireCode, module, key, process.cwd());
        loaded.set(key, module.exports);
    }
    return loaded.get(key);
}

function pick(exports, ...names) {
    for (const name of names) {
        const fn = exports && exports[name];
        // Function.prototype.call is no export, even when module.exports is a function.
        if (typeof fn === 'function' && fn !== Function.prototype[name]) return fn.bind(exports);
    }
    return typeof exports === 'function' ? exports : null;
}

function createDb(head) {
    const db = { token: head.token, userId: head.userId, roleIds: head.roleIds || [], baseUrl: apiBase };
    db.fetch = (resource, init = {}) => {
        const headers = Object.assign({}, init.headers);
        if (head.token) headers.Authorization = 'BAT ' + head.token;
        return fetch(apiBase + resource, Object.assign({}, init, { headers }));
    };
    return db;
}

function parseBody(headers, body) {
    if (!body.length) return undefined;
    if (/gzip/i.test(headers['content-encoding'] || '')) body = zlib.gunzipSync(body);
    const type = headers['content-type'] || '';
    if (/json/i.test(type)) {
        try {
            return JSON.parse(body.toString('utf8'));
        } catch (e) {
            throw fail(400, 'Invalid JSON body: ' + e.message);
        }
    }
    return /^text\/|javascript/i.test(type) ? body.toString('utf8') : body;
}

function toResponse(result, headers) {
    if (result === undefined || result === null) return { status: 204 };
    if (Buffer.isBuffer(result) || result instanceof Uint8Array) {
        return { status: 200, type: 'application/octet-stream', body: Buffer.from(result) };
    }
    if (typeof result === 'string') {
        const accepted = (headers.accept || '').split(',')[0].split(';')[0].trim();
        const type = /^text\/[^*]+$/.test(accepted) ? accepted : 'text/plain';
        return { status: 200, type: type + ';charset=utf-8', body: Buffer.from(result, 'utf8') };
    }
    return { status: 200, type: 'application/json', body: Buffer.from(JSON.stringify(result), 'utf8') };
}

async function runModule(head, bucket, query, body) {
    const source = codes.get('/code/' + bucket + '/module');
    if (source === undefined) throw fail(404, 'Module ' + bucket + ' not found.');
    const fn = pick(load('/code/' + bucket + '/module', source), head.method.toLowerCase(), 'call');
    if (!fn) throw fail(404, 'Module ' + bucket + ' has no function for ' + head.method + '.');
    const data = parseBody(head.headers, body);
    const req = { method: head.method, path: head.path, query, headers: head.headers, body };
    return toResponse(await fn(createDb(head), data === undefined ? query : data, req), head.headers);
}

async function runHandler(head, bucket, type, body) {
    let entity = parseBody(head.headers, body);
    const db = createDb(head);
    const req = { method: head.method, path: head.path, headers: head.headers };
    let changed = false;
    try {
        if ((type === 'insert' || type === 'update') && validations.has(bucket)) {
            const validate = pick(load('validate:' + bucket, validations.get(bucket)), 'validate');
            if (validate && (await validate(entity, db)) === false) throw fail(475, 'Validation of ' + bucket + ' failed.');
        }
        const source = codes.get('/code/' + bucket + '/' + type);
        const fn = source === undefined ? null : pick(load('/code/' + bucket + '/' + type, source), HANDLERS[type]);
        if (fn) {
            const result = await fn(db, entity, req);
            if (result !== undefined && result !== null) entity = result;
            changed = true;
        }
    } catch (e) {
        if (!Number.isInteger(e && e.status)) throw Object.assign(e instanceof Error ? e : new Error(String(e)), { status: 475 });
        throw e;
    }
    // 204 tells the NodeStage that no handler ran, so it keeps the client's entity.
    return changed && type !== 'delete' ? toResponse(entity, {}) : { status: 204 };
}

function putSchema(specs) {
    validations.clear();
    for (const key of [...loaded.keys()]) if (key.startsWith('validate:')) loaded.delete(key);
    for (const spec of Array.isArray(specs) ? specs : []) {
        const ref = String(spec.class || spec.bucket || '');
        if (spec.validationCode) validations.set(ref.replace(/^\/(db|schema)\//, ''), spec.validationCode);
    }
}

function setCode(key, source) {
    loaded.delete(key);
    if (source === null || source === undefined) codes.delete(key); else codes.set(key, source);
}

async function handle(head, body) {
    head.headers = Object.fromEntries(Object.entries(head.headers || {}).map(([k, v]) => [k.toLowerCase(), v]));
    const q = head.path.indexOf('?');
    const pathname = q < 0 ? head.path : head.path.substring(0, q);
    const query = Object.fromEntries(new URLSearchParams(q < 0 ? '' : head.path.substring(q + 1)));
    const parts = pathname.split('/').slice(1);
    const method = head.method;

    if (method === 'PUT' && pathname === '/schema') {
        putSchema(parseBody(head.headers, body));
        return { status: 204 };
    }
    if (method === 'PUT' && pathname === '/code') {
        const all = parseBody(head.headers, body) || {};
        codes.clear();
        loaded.clear();
        for (const key of Object.keys(all)) setCode(key, all[key]);
        return { status: 204 };
    }
    if (method === 'PUT' && pathname === '/proof') {
        try {
            compile(body.toString('utf8'), 'proof');
        } catch (e) {
            throw fail(400, 'Invalid script: ' + e.message);
        }
        return { status: 204 };
    }
    if (parts[0] === 'code' && parts.length === 3 && (method === 'PUT' || method === 'DELETE')) {
        setCode(pathname, method === 'PUT' ? body.toString('utf8') : null);
        return { status: 204 };
    }
    if (parts[0] === 'code' && parts.length === 3 && HANDLERS[parts[2]]) {
        return runHandler(head, parts[1], parts[2], body);
    }
    if (parts[0] === 'code' && parts.length === 2) {
        return runModule(head, parts[1], query, body);
    }
    throw fail(404, 'No node resource ' + method + ' ' + pathname + '.');
}

function connect(attempt) {
    const socket = net.connect({ host: address.hostname, port: Number(address.port) });
    const pending = new Map(); // request id -> { head, chunks }
    let input = Buffer.alloc(0);
    let connected = false;

    function frame(type, id, data = Buffer.alloc(0)) {
        const head = Buffer.alloc(6);
        head.writeUIntBE(data.length, 0, 3);
        head[3] = type;
        head.writeUInt16BE(id, 4);
        socket.write(Buffer.concat([head, data]));
    }

    function respond(id, res) {
        const headers = res.body === undefined ? {} : { 'Content-Type': res.type };
        const head = { status: res.status, reason: STATUS_CODES[res.status] || '', headers };
        frame(res.body === undefined ? HEADER_FINAL : HEADER, id, Buffer.from(JSON.stringify(head), 'utf8'));
        if (res.body === undefined) return;
        let offset = 0;
        do {
            const end = Math.min(offset + MAX_DATA, res.body.length);
            frame(end === res.body.length ? DATA_FINAL : DATA, id, res.body.subarray(offset, end));
            offset = end;
        } while (offset < res.body.length);
    }

    function dispatch(id, head, body) {
        handle(head, body).catch((e) => {
            const fallback = /^\/code\/[^/]+$/.test(head.path.split('?')[0]) ? 500 : 400;
            const status = Number.isInteger(e && e.status) && e.status >= 400 && e.status < 600 ? e.status : fallback;
            console.error('node worker: ' + head.method + ' ' + head.path + ' failed:', debug ? e : String(e && e.message));
            const message = e instanceof Error ? e.message : String(e);
            return { status, type: 'application/json', body: Buffer.from(JSON.stringify({ status, message }), 'utf8') };
        }).then((res) => respond(id, res));
    }

    socket.setNoDelay(true);
    socket.on('connect', () => {
        connected = true;
        process.stdout.write('node worker connected to ' + address.host + '\n', () => {
            process.stdout.write = process.stderr.write.bind(process.stderr);
        });
    });
    socket.on('data', (chunk) => {
        input = input.length ? Buffer.concat([input, chunk]) : chunk;
        while (input.length >= 6) {
            const length = input.readUIntBE(0, 3);
            if (input.length < 6 + length) break;
            const type = input[3], id = input.readUInt16BE(4);
            const data = input.subarray(6, 6 + length);
            input = input.subarray(6 + length);
            if (type === PING) {
                frame(PONG, id);
            } else if (type === HEADER || type === HEADER_FINAL) {
                const head = JSON.parse(data.toString('utf8'));
                if (type === HEADER_FINAL) dispatch(id, head, Buffer.alloc(0)); else pending.set(id, { head, chunks: [] });
            } else if ((type === DATA || type === DATA_FINAL) && pending.has(id)) {
                const request = pending.get(id);
                request.chunks.push(Buffer.from(data));
                if (type === DATA_FINAL) {
                    pending.delete(id);
                    dispatch(id, request.head, Buffer.concat(request.chunks));
                }
            }
        }
    });
    socket.on('error', (e) => {
        if (!connected && e.code === 'ECONNREFUSED' && attempt < 30) {
            setTimeout(() => connect(attempt + 1), 1000);
        } else {
            console.error('node worker: connection failed:', e.message);
            process.exit(1);
        }
    });
    // The server restarts a worker it started itself once the connection is gone.
    socket.on('close', (hadError) => { if (!hadError) process.exit(0); });
}

connect(0);
