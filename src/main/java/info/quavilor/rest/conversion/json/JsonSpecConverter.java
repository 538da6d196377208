/*
 * Builds an OpenAPI 3.0.0 JSON document from a Spec; reading such a document back is not
 * supported. toFormat puts together the servers, info, paths, tags, a global header API-key
 * security requirement and the component schemas. createPaths and createSchemas each walk every
 * method of every group, and both rely on createType to choose between an inline primitive type
 * and a $ref to a schema named by the class's simple name. Schema examples come from the factory
 * named in a type's Sample annotation, which is called with the injected module, and the result is
 * rendered through the inherited three-argument toFormat.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.sample.Sample;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.SimpleContext;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.service.HeaderElement;
import info.quavilor.rest.service.MethodGroup;
import info.quavilor.rest.service.PathElement;
import info.quavilor.rest.service.RestMethod;
import info.quavilor.rest.service.Spec;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.Version;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Accept("application/json")
public class JsonSpecConverter extends Converter<Spec, JsonElement> {
	private static final Logger LOG = LoggerFactory.getLogger(JsonSpecConverter.class);
	
	/**
	 * Passed to each sample factory's createSampleObject in createSchema.
	 */
	private info.quavilor.rest.util.Module module;
	
	@Inject
	public JsonSpecConverter(info.quavilor.rest.util.Module module) {
		this.module = module;
	}
	
	@Override
	public JsonElement toFormat(Context context, Spec spec, Class<?>[] genericParams) {
		JsonObject root = new JsonObject();
		root.addProperty("openapi", "3.0.0");

		JsonArray servers = new JsonArray();
		JsonObject server = new JsonObject();
		// Uses the context's basePath argument, or "/" when that argument is absent.
		server.addProperty("url", (String) context.getArgument("basePath", "/"));
		servers.add(server);
		root.add("servers", servers);

		JsonObject infoObject = new JsonObject();
		infoObject.addProperty("version", Version.getVersion());
		infoObject.addProperty("title", "Nimbus API");
		JsonObject contact = new JsonObject();
		contact.addProperty("email", "contact@vendor.example");
		infoObject.add("contact", contact);
		root.add("info", infoObject);

		JsonObject paths = createPaths(spec);
		JsonArray tags = new JsonArray();

		// Tags are emitted in group iteration order, one per group, matching the tag each
		// operation gets in createPaths.
		for (MethodGroup group : spec) {
			JsonObject tag = new JsonObject();
			tag.addProperty("name", group.getName());
			tag.addProperty("description", group.getDescription());
			tags.add(tag);
		}

		root.add("paths", paths);
		root.add("tags", tags);

		JsonArray security  = new JsonArray();
		JsonObject securityRequirement = new JsonObject();
		// Applies to every operation. The key must equal the scheme name registered in
		// securitySchemes, and the empty array lists no scopes.
		securityRequirement.add("BaqendAuthorizationToken", new JsonArray());
		security.add(securityRequirement);
		root.add("security", security);

		JsonObject components = new JsonObject();
		JsonObject schemas = createSchemas(spec);
		components.add("schemas", schemas);

		JsonObject securitySchemes = new JsonObject();
		JsonObject token = new JsonObject();
		token.addProperty("description", "Each Nimbus request can be made as none anonymous user by applying an additional nimbus authorization token. This token will be returned by a login call.");
		token.addProperty("type", "apiKey");
		token.addProperty("name", "Authorization");
		token.addProperty("in", "header");
		securitySchemes.add("BaqendAuthorizationToken", token);
		components.add("securitySchemes", securitySchemes);

        root.add("components", components);

		return root;
	}

	/**
	 * The same type often appears in many methods; addSchema's has-check keeps one entry each and
	 * stops its sample factory from running again.
	 */
	private JsonObject createSchemas(Spec spec) {
		JsonObject schemas = new JsonObject();
		for (MethodGroup methodGroup : spec) {
			for (RestMethod restMethod : methodGroup) {
				// Add request and response
				addSchema(schemas, restMethod.getRequestType());
				addSchema(schemas, restMethod.getResponseType());
				// For each arg
				for (PathElement pathElement : restMethod.getArguments().values()) {
					addSchema(schemas, EntityType.of(pathElement.getValueType()));
				}
			}
		}
		return schemas;
	}

	private void addSchema(JsonObject schemas, EntityType<?> entityType) {
		if (entityType != null) {
			// Collections use their element type
			Class<?>[] actualTypeArguments = entityType.getActualTypeArguments();
			// Only the first type argument counts. For example, List<User> yields User, while a
			// non-generic User uses its raw type.
			Class<?> type = actualTypeArguments.length == 0 ? entityType.getRawType() : actualTypeArguments[0];

			String schemaName = createSchemaName(type);
			// Types that createType maps inline get no component entry. Two classes with the same
			// simple name share one entry, and the first one added wins.
			if (createType(type) == null && !schemas.has(schemaName)) { // No properties for primitive types
				schemas.add(schemaName, createSchema(type));
			}
		}
	}

	@Override
	public Spec toObject(Context context, JsonElement source, Class<?>[] genericParams) {
		// Only serialization is supported, so any attempt to parse a spec throws.
		throw new UnsupportedOperationException();
	}

	public JsonObject createPaths(Spec spec) {
		JsonObject root = new JsonObject();

		for (MethodGroup group : spec) {
			for (RestMethod method : group) {
				// Methods whose signatures give the same path string share one path object, and
				// each is keyed by its action at the end of this loop.
				JsonObject path = getPath(root, method.getPathSignature());

				JsonObject operation = new JsonObject();
				operation.addProperty("operationId", method.getName());
				operation.addProperty("summary", method.getDescription());
				operation.addProperty("description", createDescription(method.getLongDescription()));
				JsonArray tags = new JsonArray();
				tags.add(new JsonPrimitive(group.getName()));
				operation.add("tags", tags);

				JsonObject responses = new JsonObject();

			    // The TreeMap orders responses by ascending status, for example 200, 400, 404.
			    SortedMap<Integer, String> responsesByStatus = new TreeMap<Integer, String>(
				        method.getExpectedResults());

			    for (Map.Entry<Integer, String> element : responsesByStatus.entrySet()) {
					JsonObject resp = new JsonObject();
					resp.addProperty("description", element.getValue());
					// Content is attached only to 2xx statuses other than 204. For example, 201
					// gets a body schema, while 204 and 404 get only a description.
					if (method.getResponseType() != null
							&& element.getKey() >= 200 && element.getKey() < 300
							&& element.getKey() != 204) {
						resp.add("content", createContent(method.getResponseType()));
					}

					responses.add(element.getKey().toString(), resp);
				}

				operation.add("responses", responses);

				JsonArray parameters = new JsonArray();
				for (PathElement el : method.getPathSignature()) {
					JsonObject param = new JsonObject();
					// Only query, matrix and variable elements become parameters. Any other type,
					// including REGEX and WILDCARD placeholders in the path, is skipped through
					// continue.
					switch(el.getType()) {
					case QUERY:
						param.addProperty("in", "query");
						param.addProperty("required", !el.isOptional());
						break;
					case MATRIX:
					case VARIABLE:
						break;
					default:
						continue;
					}

					// Matrix is serialized to path
					if (el.getType() != PathElement.Type.QUERY) {
						param.addProperty("in", "path");
						param.addProperty("required", true);
					}


					param.addProperty("name", el.getName());
					param.addProperty("description", el.getDescription());
					// Unknown classes fall back to "string" here, so parameters never carry a
					// $ref.
					JsonObject schema = createTypeParameter(el.getValueType());
					if(el.getDefaultValue() != null) {
						schema.addProperty("default", el.getDefaultValue());
					}
					param.add("schema", schema);

					parameters.add(param);
				}

				// Headers are always listed as optional.
				for(HeaderElement h : method.getRequestHeader().values()) {
					JsonObject param = new JsonObject();
					param.addProperty("in", "header");
					param.addProperty("name", h.getName());
					param.addProperty("description", h.getDescription());
					param.add("schema", createTypeSchema(h.getType()));
					param.addProperty("required", false);

					parameters.add(param);
				}

				operation.add("parameters", parameters);

			    if(method.getRequestType() != null) {
				    JsonObject requestBody = new JsonObject();
				    requestBody.addProperty("description", "The json content");
				    requestBody.add("content", createContent(method.getRequestType()));
				    operation.add("requestBody", requestBody);
			    }

				// The action is lowercased to form the operation key, for example "GET" becomes
				// "get". The same action on the same path replaces the earlier operation.
				path.add(method.getAction().toLowerCase(), operation);
			}
		}

		return root;
	}

	private JsonElement createContent(EntityType<?> entityType) {
		JsonObject format = new JsonObject();
		format.add("schema", createTypeSchema(entityType));

		JsonObject content = new JsonObject();
		content.add("application/json", format);
		return content;
	}

	private String createSchemaName(Class<?> type) {
		return type.getSimpleName();
	}

	/**
	 * A non-generic type gives an inline type or a $ref. A generic Collection or Stream gives an
	 * array whose items come from the first argument, and any other generic type gives null.
	 */
	private JsonObject createTypeSchema(EntityType<?> valueType) {
		Class<?>[] actualTypeArguments = valueType.getActualTypeArguments();
		if (actualTypeArguments.length == 0) {
			return createTypeSchema(valueType.getRawType());
		} else if (isCollection(valueType)) {
			JsonObject array = new JsonObject();
			array.addProperty("type", "array");
			array.add("items", createTypeSchema(actualTypeArguments[0]));
			return array;
      	} else {
      		return null;
		}
	}

	private boolean isCollection(EntityType<?> valueType) {
		return Stream.class.isAssignableFrom(valueType.getRawType()) || Collection.class.isAssignableFrom(valueType.getRawType());
	}

	/**
	 * A String yields {"type":"string"}, while a User class yields
	 * {"$ref":"#/components/schemas/User"}.
	 */
	private JsonObject createTypeSchema(Class<?> type) {
		JsonObject typeObj = new JsonObject();
		String typeName = createType(type);
		if (typeName != null) {
			typeObj.addProperty("type", typeName);
		} else {
			typeObj.addProperty("$ref", "#/components/schemas/" + createSchemaName(type));
		}

		return typeObj;
	}

	private JsonObject createTypeParameter(Class<?> type) {
		JsonObject typeObj = new JsonObject();
		String typeName = createType(type);
		if (typeName == null) {
			typeName = "string";
		}
		typeObj.addProperty("type", typeName);
		return typeObj;
	}


	/**
	 * Only these four exact classes match, and only the boxed wrappers; int.class or a subclass
	 * returns null.
	 */
	private String createType(Class<?> type) {
		if (type == Integer.class) {
			return "integer";
		} else if (type == Boolean.class) {
			return "boolean";
		} else if (type == JsonObject.class) {
			return "object";
		} else if (type == String.class) {
			return "string";
		}
		return null;
	}

	private JsonElement createSchema(Class<?> type) {
		// Spec and RestException get a bare object schema with no sample lookup.
		if (type == Spec.class || type == RestException.class) {
			JsonObject schema = new JsonObject();
			schema.addProperty("type", "object");
			return schema;
		}

		try {
			// When the annotation is missing, the dereference that follows throws. That exception,
			// like any reflection failure, is wrapped below.
			Sample annotation = type.getAnnotation(Sample.class);
			Class<?> sampleFactory = annotation.value();
			Method createSampleObject = sampleFactory.getMethod("createSampleObject", info.quavilor.rest.util.Module.class);
			// createSampleObject is static, so it is invoked with a null receiver.
			Object sampleObject = createSampleObject.invoke(null, this.module);

			String sampleType = createType(sampleObject.getClass());
			JsonElement jsonExample = (JsonElement) toFormat(new SimpleContext(), (Class)type, sampleObject);
			JsonObject schema = new JsonObject();
			schema.add("example", jsonExample);
			// The schema type is "object" unless the sample's runtime class is one of the four
			// mapped in createType.
			schema.addProperty("type", sampleType == null ? "object" : sampleType);

			return schema;
		} catch (Exception e) {
			throw new RuntimeException("No example data is available for type " + type, e);
		}
	}

	private String createDescription(String[] description) {
		StringBuilder builder = new StringBuilder();
		// Each line gets a trailing newline, so two lines a and b become "a\nb\n".
		for (int i = 0; i < description.length; i++) {
			builder.append(description[i]);
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * For PATH "db", VARIABLE "bucket" and MATRIX "v", the key is "/db/{bucket};v={v}". Query
	 * elements add nothing to it.
	 */
	private JsonObject getPath(JsonObject root, List<PathElement> pathSignature) {
		StringBuilder builder = new StringBuilder();

		for (PathElement el : pathSignature) {
			PathElement.Type type = el.getType();
			if (type == PathElement.Type.PATH || type == PathElement.Type.VARIABLE
                    || type == PathElement.Type.REGEX || type == PathElement.Type.WILDCARD) {
				builder.append("/");

				if(type == PathElement.Type.VARIABLE || type == PathElement.Type.REGEX
                        || type == PathElement.Type.WILDCARD) {
					builder.append("{");
					builder.append(el.getName());
					builder.append("}");
				} else {
					builder.append(el.getName());
				}
			} else if (type == PathElement.Type.MATRIX) {
				builder.append(";");
				builder.append(el.getName());

				builder.append("={");
				builder.append(el.getName());
				builder.append("}");
			}
		}

		String pathString = builder.toString();
		JsonObject path = root.getAsJsonObject(pathString);

		// An existing path object is reused, so operations from several methods collect under one
		// key.
		if (path == null) {
			root.add(pathString, path = new JsonObject());
		}

		return path;
	}

}
